package info.codecheck.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.util.SparseArray;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import info.codecheck.android.AppTest;
import info.codecheck.android.R;
import info.codecheck.android.model.Label;
import info.codecheck.android.model.NewsItem;
import info.codecheck.android.model.Product;
import info.codecheck.android.ui.util.BannerAd;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The older screens, each started from its intent against the backend stand-in. */
public class OlderScreens2Test extends AppTest {

    private static Intent intent(Class<?> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen);
    }

    /** The labels of a product, loaded from the stand-in; a tap opens the label with its scope. */
    @Test
    public void labelsShowTheProductsLabels() throws Exception {
        Product p = new Product();
        p.id = 1001;
        p.ean = 4012345000016L;
        Activity a = launch(intent(LabelsActivity.class).putExtra("product", p));
        RecyclerView list = a.findViewById(R.id.recycler_view);
        assertTrue(texts(list).toString(), texts(list).containsAll(java.util.List.of("Fairtrade", "sehr empfehlenswert")));

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(LabelDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Kakao", ((Label) next.getSerializableExtra("label")).scope);
    }

    /** A JPEG as the camera hands it to its picture callback. */
    private static byte[] photo() {
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF808080);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * The old OCR: the unknown product's screen leads to the camera; the ingredients and the front
     * photo (handed back as the camera would) are uploaded and chosen for the session; the decode
     * screen fetches the product and the result screen shows it. The stand-in reads no text.
     */
    @Test
    public void unknownProductIsPhotographedUploadedAndDecoded() throws Exception {
        Activity unknown = launch(intent(UnknownProductActivity.class).putExtra("productEAN", "4012345000999"));
        assertTrue(((TextView) unknown.findViewById(R.id.extraText)).getText().toString().contains("4012345000999"));
        unknown.findViewById(R.id.addProductManuallyText).performClick();
        Intent web = shadowOf(unknown).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertTrue(web.getDataString(), web.getDataString().endsWith("/4012345000999"));

        unknown = launch(intent(UnknownProductActivity.class).putExtra("productEAN", "4012345000999"));
        unknown.findViewById(R.id.analyzeButton).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        ProductPhotoActivity camera = (ProductPhotoActivity) next(unknown);
        backend.clearRequests();

        camera.onPictureTaken(photo(), null);
        camera.findViewById(R.id.okImage).performClick();
        settle();
        assertEquals(camera.getString(R.string.product_photo_title_front_photo), ((TextView) camera.findViewById(R.id.infoText)).getText().toString());
        camera.onPictureTaken(photo(), null);
        camera.findViewById(R.id.okImage).performClick();
        settle();
        List<String> paths = backend.requests().stream().map(r -> r.path).collect(Collectors.toList());
        assertTrue(paths.toString(), paths.containsAll(List.of("/bild/upload", "/WebService/rest/ocr/ingredientsImage", "/WebService/rest/ocr/frontImage")));

        Activity decode = next(camera);
        assertTrue(decode instanceof ProductDecodeActivity);
        Activity result = next(decode);
        assertEquals(View.VISIBLE, result.findViewById(R.id.not_found_placeholder).getVisibility());
        assertEquals(result.getString(R.string.ocr_product_not_found_image_text), ((TextView) result.findViewById(R.id.title_text)).getText().toString());
    }

    /** Storage refused and the camera allowed: the camera opens, since the photos are private files. */
    @Test
    public void theCameraOpensWhenOnlyStorageIsRefused() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ProductPhotoActivity camera = (ProductPhotoActivity) launch(intent(ProductPhotoActivity.class));
        camera.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(camera.isFinishing());
        assertEquals(1, ((ViewGroup) camera.findViewById(R.id.imagePlaceholder)).getChildCount());
    }

    /**
     * The old ad controller: no interstitial is served and the screen stays; a banner slot that
     * gets no fill stays hidden, while the wideboard shows the house promotion in its place.
     */
    @Test
    public void adsWithoutFillLeaveTheScreenAndShowThePromotionOnTheWideboard() throws Exception {
        Activity screen = launch(intent(UnknownProductActivity.class).putExtra("productEAN", "4012345000999"));
        GoogleAdController ads = new GoogleAdController(screen.getApplication());
        ads.loadInterstitial(screen, null);
        BannerAd top = ads.createBanner((BaseActivity) screen, GoogleAdController.AdSlot.NewsDetailTop);
        BannerAd wideboard = ads.createBanner((BaseActivity) screen, GoogleAdController.AdSlot.NewsOverviewWideboard);
        ads.loadBanners(screen, null, null, GoogleAdController.AdSlot.NewsDetailTop, GoogleAdController.AdSlot.NewsOverviewWideboard);
        ShadowLooper.idleMainLooper();

        assertTrue(!screen.isFinishing() && shadowOf(screen).getNextStartedActivity() == null);
        assertTrue(!top.isReady() && top.getVisibility() == View.GONE);
        assertTrue(wideboard.isReady() && wideboard.getVisibility() == View.VISIBLE);
        assertTrue(ads.hasReadyBanner(List.of(top, wideboard)));
    }

    private static NewsItem news(long id, String title, int advertorial) {
        NewsItem n = new NewsItem();
        n.id = id;
        n.title = title;
        n.advertorial = advertorial;
        return n;
    }

    /**
     * The older news list: banners go to the top and between two plain articles, never next to an
     * advertorial; a page that repeats shown articles adds only the new ones; a tap tells the
     * listener.
     */
    @Test
    public void newsListPlacesBannersBetweenPlainArticles() throws Exception {
        Activity screen = launch(intent(UnknownProductActivity.class).putExtra("productEAN", "1"));
        List<NewsItem> tapped = new ArrayList<>();
        RecyclerView list = new RecyclerView(screen);
        LinearLayoutManager lm = new LinearLayoutManager(screen);
        list.setLayoutManager(lm);
        NewsOverviewAdapter adapter = new NewsOverviewAdapter(screen, () -> { }, tapped::add, lm);
        list.setAdapter(adapter);
        GoogleAdController ads = new GoogleAdController(screen.getApplication());
        SparseArray<BannerAd> banners = new SparseArray<>();
        banners.put(0, ads.createBanner((BaseActivity) screen, GoogleAdController.AdSlot.NewsOverviewWideboard));
        banners.put(3, ads.createBanner((BaseActivity) screen, GoogleAdController.AdSlot.NewsOverviewMiddle1));
        adapter.setItems(new ArrayList<>(List.of(news(1, "A", 0), news(2, "Sponsored", 1), news(3, "C", 0), news(4, "D", 0))), true, banners);
        adapter.setItems(new ArrayList<>(List.of(news(4, "D", 0), news(5, "E", 0))), false, null);

        List<Integer> types = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) types.add(adapter.getItemViewType(i));
        assertEquals(List.of(6, 1, 4, 1, 6, 1, 1), types);
        assertEquals(5, adapter.countNewsItems());

        screen.setContentView(list, new android.view.ViewGroup.LayoutParams(-1, 20000));
        ShadowLooper.idleMainLooper();
        assertTrue(texts(list).toString(), texts(list).containsAll(List.of("A", "Sponsored", "C", "D", "E")));
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        assertEquals("C", tapped.get(0).title);
    }
}
