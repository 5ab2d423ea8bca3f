/*
 * Checks that OverlayOptions, built through its OptionsBuilder, turns into a Slidr config holding
 * the same values. One test compares an unconfigured builder with Slidr's own default builder,
 * field by field. The other sets every option and reads each one back through toSlidrConfig. It
 * also shows that build hands back one shared instance, so setters called after build still change
 * options already in use.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.r0adkll.slidr.model.SlidrConfig;
import com.r0adkll.slidr.model.SlidrPosition;

import org.junit.Test;

/**
 * OverlayOptions: its defaults, its builder and the Slidr config it stands for.
 */
public class OverlayOptionsTest {

    @Test
    public void defaultsAreSlidrsDefaults() {
        OverlayOptions options = new OverlayOptions.OptionsBuilder().build();
        SlidrConfig expected = new SlidrConfig.Builder().build();
        SlidrConfig config = options.toSlidrConfig();

        // The edge size is a fraction scaled by the size passed in: the default fraction gives 18
        // for a size of 100, that is 0.18 of it.
        assertEquals(18f, options.getEdgeSize(100f), 1e-4f);
        assertEquals(expected.getPosition(), config.getPosition());
        assertEquals(expected.getSensitivity(), config.getSensitivity(), 0f);
        assertEquals(expected.getScrimColor(), config.getScrimColor());
        assertEquals(expected.getScrimStartAlpha(), config.getScrimStartAlpha(), 0f);
        assertEquals(expected.getScrimEndAlpha(), config.getScrimEndAlpha(), 0f);
        assertEquals(expected.getVelocityThreshold(), config.getVelocityThreshold(), 0f);
        assertEquals(expected.getDistanceThreshold(), config.getDistanceThreshold(), 0f);
        assertEquals(expected.isEdgeOnly(), config.isEdgeOnly());
        assertEquals(expected.getEdgeSize(100f), config.getEdgeSize(100f), 1e-4f);
        assertEquals(expected.getPrimaryColor(), config.getPrimaryColor());
        assertEquals(expected.getSecondaryColor(), config.getSecondaryColor());
        // The builder sets no listener, so the converted config carries none.
        assertNull(config.getListener());
    }

    @Test
    public void theEpisodeScreensSettingsReachSlidr() {
        // The values every Episode screen sets, in the order it sets them.
        OverlayOptions.OptionsBuilder builder = new OverlayOptions.OptionsBuilder()
                .setPosition(SlidrPosition.RIGHT)
                .setSensitivity(1f)
                .setScrimColor(0xff000000)
                .setScrimStartAlpha(0.8f)
                .setScrimEndAlpha(0f)
                .setVelocityThreshold(2400f)
                .setDistanceThreshold(0.25f)
                .setEdgeOnly(true)
                .setEdgeSize(0.1f);
        OverlayOptions options = builder.build();
        SlidrConfig config = options.toSlidrConfig();

        assertEquals(SlidrPosition.RIGHT, config.getPosition());
        assertEquals(1f, config.getSensitivity(), 0f);
        assertEquals(0xff000000, config.getScrimColor());
        assertEquals(0.8f, config.getScrimStartAlpha(), 0f);
        assertEquals(0f, config.getScrimEndAlpha(), 0f);
        assertEquals(2400f, config.getVelocityThreshold(), 0f);
        assertEquals(0.25f, config.getDistanceThreshold(), 0f);
        assertTrue(config.isEdgeOnly());
        // setEdgeSize stores a fraction, so 0.1 of a size of 100 comes back as 10.
        assertEquals(10f, config.getEdgeSize(100f), 1e-4f);

        // The builder keeps changing the instance it built.
        builder.setEdgeOnly(false);
        // build returns the same object each time rather than a fresh one, which is why the setter
        // above reaches options built earlier.
        assertSame(options, builder.build());
        assertFalse(options.isEdgeOnly());
    }
}
