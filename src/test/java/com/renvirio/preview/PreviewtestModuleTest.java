/*
 * Checks that PreviewtestModule answers "hello world" from both example() and getExampleProp(),
 * and that the property keeps that value even after setExampleProp is given another string.
 */
package com.renvirio.preview;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreviewtestModuleTest {

    @Test
    public void exampleAndExamplePropAnswerTheirFixedString() {
        PreviewtestModule module = new PreviewtestModule();
        assertEquals("hello world", module.example());
        module.setExampleProp("changed");
        assertEquals("hello world", module.getExampleProp());
    }
}
