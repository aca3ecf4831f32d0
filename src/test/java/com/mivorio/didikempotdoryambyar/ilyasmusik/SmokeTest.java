package com.mivorio.didikempotdoryambyar.ilyasmusik;

import static org.junit.Assert.*;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void screensOpen() {
        AndroidHost host = new AndroidHost();
        Audio602584 a = host.launch(Audio602584.class, new Intent()).get();
        RecyclerView r = a.findViewById(R.id.recycler);
        assertEquals(3, r.getAdapter().getItemCount());
        AndroidHost host2 = new AndroidHost();
        Audio602586 b = host2.launch(Audio602586.class, new Intent()).get();
        RecyclerView r2 = b.findViewById(R.id.recycler);
        assertEquals(3, r2.getAdapter().getItemCount());
    }
}
