/*
 * Gson adapter for Integer fields that reads both numbers and numeric strings, maps JSON null to
 * null and "" to 0, and wraps parse errors in a JsonSyntaxException, which RequestTask reports as
 * errno -2.
 */
package com.learn.lib.data.number;

import java.io.IOException;

import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

public class IntegerAdapter extends TypeAdapter<Number> {
    //代替gson默认的默认的类型适配器
    @Override
    public Number read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        } else {
            try {
                // nextString accepts a quoted or unquoted number and returns it as text.
                String result = in.nextString();
                // Only whole numbers within the int range parse: "1.5" or "3000000000" throw
                // NumberFormatException.
                return "".equals(result) ? Integer.parseInt("0")
                        : Integer.parseInt(result);
            } catch (NumberFormatException e) {
                throw new JsonSyntaxException(e);
            }
        }

    }

    @Override
    public void write(JsonWriter out, Number value) throws IOException {
        out.value(value);
    }
}
