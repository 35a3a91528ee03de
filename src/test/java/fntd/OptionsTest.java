package fntd;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OptionsTest {
    @Test
    public void placeholder() {
        assertEquals(1, 1);
    }
}
