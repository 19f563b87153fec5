package fr.brivevio.kitchen.utils;

import java.lang.ref.SoftReference;
import java.util.HashMap;

import javafx.scene.image.Image;

public class ImagesUtils {

    /**
     * Image of a product or an option, read from the POS and kept in the cache
     * @param path image path given by the POS
     * @param cache images already read
     * @param folder folder of the image on the POS: products, supplements or ingredients
     * @param posAddress address of the POS
     * @return the image, null when there is none
     */
    public static Image getImage(String path, HashMap<String, SoftReference> cache, String folder, String posAddress) {
        if (path == null || path.isEmpty() || posAddress == null || posAddress.isEmpty()) {
            return null;
        }
        String key = folder + "/" + path;
        SoftReference reference = cache != null ? cache.get(key) : null;
        Image cached = reference != null ? (Image) reference.get() : null;
        if (cached != null) {
            return cached;
        }
        Image image = new Image("http://" + posAddress + ":9095/images/" + key);
        if (image.isError()) {
            return null;
        }
        if (cache != null) {
            cache.put(key, new SoftReference<>(image));
        }
        return image;
    }
}
