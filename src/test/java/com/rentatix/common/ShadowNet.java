package com.rentatix.common;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The native game's side of Net in tests: records each response handed to nativeOnResponse. */
@Implements(Net.class)
public class ShadowNet {

    public static final List<String> responses = new CopyOnWriteArrayList<>();

    @Implementation
    protected static void nativeOnResponse(String json) {
        responses.add(json);
    }
}
