package cc.ixladex.a_little_outfit.Entity;

/**
 * A saved video file in the list: its name, date (as text) and path, and whether it is selected.
 */
public class MediaItem {

    private String name;
    private String data;
    private String path;
    public boolean isSelect;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
