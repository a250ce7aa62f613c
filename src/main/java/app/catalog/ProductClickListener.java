/*
 * Callback receiving the id of a tapped product tile.
 */
package app.catalog;

public interface ProductClickListener {
    void onProductClick( long id );
}
