/*
 * Gson adapter for Float fields that reads both JSON numbers and numeric strings, maps JSON null
 * to null and "" to 0, and wraps text that cannot be parsed in a JsonSyntaxException. Writing
 * emits the number unchanged.
 */
package com.learn.lib.data.number;

import java.io.IOException;

import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

public class FloatAdapter extends TypeAdapter<Number> {
    //代替gson默认的默认的类型适配器
    @Override
    public Number read(JsonReader in) throws IOException {
        // A null token must be consumed with nextNull, or the reader would stay on it.
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        } else {
            try {
                // nextString returns both 1.5 and "1.5" as text; a boolean or object token throws
                // IllegalStateException instead, which RequestTask reports as errno -3.
                String result = in.nextString();
                // An empty string becomes 0.0f, while text such as "abc" throws
                // NumberFormatException.
                return "".equals(result) ? Float.parseFloat("0")
                        : Float.parseFloat(result);
            } catch (NumberFormatException e) {
                // RequestTask turns a caught JsonSyntaxException into errno -2.
                throw new JsonSyntaxException(e);
            }
        }

    }

    @Override
    public void write(JsonWriter out, Number value) throws IOException {
        out.value(value);
    }
}
