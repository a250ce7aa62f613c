package info.codecheck.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import info.codecheck.android.AppTest;
import info.codecheck.android.R;
import info.codecheck.android.model.Label;
import info.codecheck.android.model.Product;
import info.codecheck.android.ui.util.BannerAd;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The older screens of issue 15, each started from its intent against the backend stand-in. */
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
}
