/*
 * Carries one product tile's data: name, id, rating, status code and image URL, plus a selected
 * flag, the only field that can change after construction.
 */
package app.catalog;

public final class Product2 {

    private final String name;
    private Long code;
    private long id;
    private boolean selected;
    /**
     * Passed unchanged to the tile's donut view.
     */
    private double rating;
    /**
     * Handed to RatingUtils.getWarningIcon to choose the tile's warning drawable.
     */
    private  int status;
    /**
     * May be null or empty; the view holder then shows the placeholder image instead.
     */
    private String imageUrl;

    public Product2(String name, Long code, long id, double rating, int status, String imageUrl) {
        this.name = name;
        this.code = code;
        this.id = id;
        this.imageUrl = imageUrl;
        this.rating = rating;
        this.status = status;
    }

    public double getRating() {
        return rating;
    }

    public String getName() {
        return name;
    }

    public long getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public boolean isSelected() {
        return selected;
    }

    public int getStatus() {
        return status;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
