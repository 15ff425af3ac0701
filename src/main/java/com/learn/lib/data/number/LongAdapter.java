/*
 * Gson adapter for Long fields that reads both numbers and numeric strings, maps JSON null to null
 * and "" to 0, and wraps parse errors in a JsonSyntaxException, which RequestTask reports as errno
 * -2.
 */
package com.learn.lib.data.number;

import java.io.IOException;

import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

public class LongAdapter extends TypeAdapter<Number> {
    //代替gson默认的默认的类型适配器
    @Override
    public Number read(JsonReader in) throws IOException {
        Number number = null;
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            number = null;
        } else {
            try {
                // nextString accepts a quoted or unquoted number and returns it as text.
                String result = in.nextString();
                // Long.parseLong accepts only whole numbers, so "1.0" or "1e3" throw
                // NumberFormatException even though their values are whole.
                number = "".equals(result) ? Long.parseLong("0")
                        : Long.parseLong(result);
            } catch (NumberFormatException e) {
                throw new JsonSyntaxException(e);
            }
        }
        return number;
    }

    @Override
    public void write(JsonWriter out, Number value) throws IOException {
        out.value(value);
    }
}
