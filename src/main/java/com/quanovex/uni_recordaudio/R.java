package com.quanovex.uni_recordaudio;

public final class R {

    private R() {
    }
}
