package com.caldetix;

import android.widget.TextView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ShellTest extends AppTest {

    @Test
    public void signInOpensMainWithFirstName() {
        signIn();
        assertEquals("Alex", ((TextView) main.header.findViewById(R.id.textView1)).getText().toString());
    }
}
