package fr.brivevio.kitchen.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import fr.brivevio.kitchen.Fx;
import fr.brivevio.kitchen.KitchenDatabase;

import java.lang.ref.SoftReference;
import java.util.HashMap;

import javafx.scene.image.Image;

import org.junit.jupiter.api.Test;

/**
 * Product and option images read from the POS (the stand-in, which serves stubs/images)
 */
class ImagesUtilsTest {

    @Test
    void anImageIsReadFromThePosOnceAndAMissingOneIsNone() throws Exception {
        KitchenDatabase.startStandIn();
        HashMap<String, SoftReference> cache = new HashMap<>();

        Image burger = Fx.on(() -> ImagesUtils.getImage("burger.png", cache, "products", "127.0.0.1"));

        assertEquals(32, burger.getWidth());
        // Called outside Fx.on, this second read has to be answered from the cache map filled by
        // the first one, since assertSame demands the very same instance.
        assertSame(burger, ImagesUtils.getImage("burger.png", cache, "products", "127.0.0.1"));
        assertNull(ImagesUtils.getImage("none.png", cache, "products", "127.0.0.1"));
        assertNull(ImagesUtils.getImage("burger.png", cache, "products", ""));
    }
}
