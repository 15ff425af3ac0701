package com.learn.lib.data.number;

import java.io.IOException;

import org.a.a.u;
import org.a.a.x;

public class IntegerAdapter extends x<Number> {
    //代替gson默认的默认的类型适配器
    @Override
    public Number b(org.a.a.d.a in) throws IOException {
        if (in.f() == org.a.a.d.b.NULL) {
            in.j();
            return null;
        } else {
            try {
                String result = in.h();
                // An empty string reads as 0. Decimals and values past 2147483647, such as
                // "3000000000", are rejected and rethrown below.
                return "".equals(result) ? Integer.parseInt("0")
                        : Integer.parseInt(result);
            } catch (NumberFormatException e) {
                throw new u(e);
            }
        }

    }

    @Override
    public void a(org.a.a.d.c out, Number value) throws IOException {
        out.a(value);
    }
}
