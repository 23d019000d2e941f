package com.obnemex.app;

import static org.junit.Assert.assertEquals;

import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void pinnedLayoutIdInflatesFromTheAppResources() {
        assertEquals(0x7f0b001c, R.layout.activity_main);
        View root = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(0x7f0b001c, null);
        assertEquals(0x7f08017b, root.getId());
    }
}
