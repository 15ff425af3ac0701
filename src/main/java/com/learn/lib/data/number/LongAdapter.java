package com.learn.lib.data.number;

import java.io.IOException;

import org.a.a.u;
import org.a.a.x;

public class LongAdapter extends x<Number> {
    //代替gson默认的默认的类型适配器
    @Override
    public Number b(org.a.a.d.a in) throws IOException {
        Number number = null;
        // A null token yields null, not 0, so only an empty string becomes zero.
        if (in.f() == org.a.a.d.b.NULL) {
            in.j();
            number = null;
        } else {
            try {
                String result = in.h();
                // An empty string reads as 0L. "3000000000" fits here although IntegerAdapter
                // rejects it, but "1.5" still fails.
                number = "".equals(result) ? Long.parseLong("0")
                        : Long.parseLong(result);
            } catch (NumberFormatException e) {
                throw new u(e);
            }
        }
        return number;
    }

    @Override
    public void a(org.a.a.d.c out, Number value) throws IOException {
        out.a(value);
    }
}
