package com.learn.lib.data.number;

import java.io.IOException;

import org.a.a.u;
import org.a.a.x;

public class FloatAdapter extends x<Number> {
    //代替gson默认的默认的类型适配器
    @Override
    public Number b(org.a.a.d.a in) throws IOException {
        if (in.f() == org.a.a.d.b.NULL) {
            in.j();
            return null;
        } else {
            try {
                String result = in.h();
                // An empty string reads as 0.0f instead of failing. Any other text that
                // Float.parseFloat rejects goes to the catch below.
                return "".equals(result) ? Float.parseFloat("0")
                        : Float.parseFloat(result);
            } catch (NumberFormatException e) {
                // RequestTask turns a caught u into errno -2.
                throw new u(e);
            }
        }

    }

    @Override
    public void a(org.a.a.d.c out, Number value) throws IOException {
        out.a(value);
    }
}
