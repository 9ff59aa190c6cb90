package standin.aircraft;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Part of the aircraft stand-in (see Aircraft): the camera's SD card, holding the photos and
 * videos its camera has taken in DCIM/100MEDIA under 12-character names (DJI_0001.JPG, or with the
 * camera's file-name prefix in place of DJI_ once one is set). Photos
 * are small solid-colour JPEGs made here; a video is an MP4 file holding only its file-type box.
 */
public class MediaStore {
    /** The folder index the camera pushes with each file name (DCIM\100MEDIA). */
    public static final int FOLDER = 100;
    public static final String DIR = FOLDER + "MEDIA";

    /** One file on the card. */
    public static class Entry {
        public final String name;
        public final long time;
        public final byte[] bytes;

        Entry(String name, byte[] bytes) {
            this.name = name;
            this.time = System.currentTimeMillis();
            this.bytes = bytes;
        }
    }

    private final Map<String, Entry> files = new LinkedHashMap<String, Entry>();
    private int number;
    private boolean inserted = true;
    private String prefix = "DJI_";

    /** Stores a new photo and returns its file name, or null when no card is inserted. */
    public synchronized String addPhoto() {
        if (!inserted) {
            return null;
        }
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(Color.HSBtoRGB((number % 12) / 12f, 0.6f, 0.9f)));
        g.fillRect(0, 0, 64, 48);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return add("JPG", out.toByteArray());
    }

    /** Stores a new video and returns its file name, or null when no card is inserted. */
    public synchronized String addVideo() {
        if (!inserted) {
            return null;
        }
        // An ISO media file-type box: size 24, "ftyp", brand isom, version 0x200, isom, mp41.
        byte[] ftyp = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0,
                'i', 's', 'o', 'm', 'm', 'p', '4', '1'};
        return add("MP4", ftyp);
    }

    private String add(String extension, byte[] bytes) {
        String name = String.format("%s%04d.%s", prefix, ++number, extension);
        files.put(name, new Entry(name, bytes));
        return name;
    }

    /** The files on the card in the order taken; empty when no card is inserted. */
    public synchronized List<Entry> list() {
        return inserted ? new ArrayList<Entry>(files.values()) : new ArrayList<Entry>();
    }

    /** One file, or null. */
    public synchronized Entry get(String name) {
        return inserted ? files.get(name) : null;
    }

    /** The four characters that names of files stored from now on begin with. */
    public synchronized void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    /** Empties the card; the next file is stored under the next number. */
    public synchronized void format() {
        files.clear();
    }

    /** Inserts or removes the card; its files stay on it. */
    public synchronized void setInserted(boolean inserted) {
        this.inserted = inserted;
    }

    public synchronized boolean isInserted() {
        return inserted;
    }
}
