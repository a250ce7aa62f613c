/*
 * Shows a product's ingredients in a RecyclerView, filtered by rating-score tabs, and on tap opens
 * an ingredient detail screen or a premium dialog. onCreate reads four ingredient counts and the
 * Product from the launching Intent. It then builds an IngredientTabsController that calls back
 * into the four tab methods here, logs a view event and shows the unfiltered list. Each tab
 * callback filters the shared ingredients array into a fresh list, sorts it and installs a new
 * IngredientAdapter. onResume refreshes the banner ad, or removes it for subscribers.
 */
package info.codecheck.android.ui.ingredients.list

import android.app.Dialog
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdView

import app.ui.FontManager
import app.ui.RatingUtils.sortIngredients

import info.codecheck.android.R
import info.codecheck.android.analitics.CCFirebaseAnalitycs
import info.codecheck.android.model.Ingredient
import info.codecheck.android.model.Product
import info.codecheck.android.monetization.PaywallPurchasley
import info.codecheck.android.monetization.SubscriptionManager
import info.codecheck.android.ui.BaseActivity
import info.codecheck.android.ui.banners.AdSlot
import info.codecheck.android.ui.ingredients.detail.IngredientDetailActivity

import welretix.IngredientAdapter
import welretix.IngredientClickListener
import welretix.IngredientTabsController
import welretix.TabSelectionListener

import ads.AdLoader

/**
 * Implements both listener interfaces so it can pass itself as the click target to each adapter
 * and as the tab callback to the tabs controller.
 */
class IngredientsActivity : BaseActivity(), IngredientClickListener, TabSelectionListener {

    private var recyclerView: RecyclerView? = null
    private var adapter: IngredientAdapter? = null
    private var product: Product? = null
    /**
     * Assigned in onCreate before the first tab callback runs; every adapter built by the tab
     * methods uses it as its row layout.
     */
    private var itemLayout = 0
    /**
     * An empty default lets the tab methods run safely when the Intent carries no product,
     * producing an empty list.
     */
    private var ingredients: Array<Ingredient> = arrayOf()
    private var adManager: AdLoader? = null

    /**
     * These are read from Intent extras and default to 0; the tabs controller shows them, and they
     * decide whether the tabs are visible.
     */
    private var totalIngrCount: Int = 0
    private var redIngrCount: Int = 0
    private var greenIngrCount: Int = 0
    private var greyIngrCount: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_product_intermediate)
        val prodListExtraTitleToolBar = findViewById<Toolbar>(R.id.prod_ingredient_toolbar)
        setSupportActionBar(prodListExtraTitleToolBar)
        val toolbarTitle = resources.getString(R.string.title_ingredients_list)
        setUpCustomActionBar(toolbarTitle, false)

        adManager = AdLoader(this, AdSlot.IngredientsOverview)
        setupCommonElements()

        recyclerView = findViewById<RecyclerView>(R.id.recycler_view)?.apply {
            setHasFixedSize(false)
        }
        recyclerView?.layoutManager = LinearLayoutManager(this)

        itemLayout = R.layout.intermediate_list_item


        val intent = intent
        // Without extras, all counts stay 0 and ingredients stays empty, so the tabs are hidden
        // and the list is empty.
        if (intent != null && intent.extras != null) {
            totalIngrCount = intent.getIntExtra("TotalIngrCount", 0)
            redIngrCount = intent.getIntExtra("RedIngrCount", 0)
            greenIngrCount = intent.getIntExtra("GreenIngrCount", 0)
            greyIngrCount = intent.getIntExtra("GreyIngrCount", 0)
            // A missing or absent "product" extra leaves product null, which skips the product
            // fields in the analytics map below.
            product = intent.getSerializableExtra("product") as Product?
            ingredients = product?.ingredientsList ?: arrayOf()
        }

        val tabsController = IngredientTabsController(
            this,
            this,
            totalIngrCount,
            redIngrCount,
            greenIngrCount,
            greyIngrCount
        )
        tabsController.bindViews()

        // Each clause is false only when both counts in a pair are zero, so the tabs are hidden
        // once two or more counts are zero. For example, red=3, green=0, grey=0 fails the last
        // clause and hides the tabs, while red=2, green=1, grey=0 shows them.
        val shouldShowOptions = (redIngrCount != greenIngrCount || redIngrCount != 0) &&
                (redIngrCount != greyIngrCount || redIngrCount != 0) &&
                (greenIngrCount != greyIngrCount || greenIngrCount != 0)

        if (shouldShowOptions) {
            tabsController.getTabsLayout()?.visibility = View.VISIBLE
        } else {
            tabsController.getTabsLayout()?.visibility = View.GONE
        }

        // The connection-params map from the app gets the product fields added before logging;
        // null product fields become the string "null" through toString().
        val extraParams = codecheckApp.getConnectionParams()

        if (product != null) {
            extraParams["product_id"] = product?.id.toString()
            extraParams["product_ean"] = product?.ean.toString()
            extraParams["category_main"] = product?.rootCatName.toString()
            extraParams["category_name"] = product?.categoryName.toString()
            extraParams["category_id"] = product?.categoryId.toString()
        }

        codecheckApp.logEventWithMapAndConnection("prod_ing_view", extraParams)
        // Fills the list with every ingredient once the tabs are bound, so the screen never opens
        // empty while ingredients exist.
        onAllTabSelected()
    }

    /**
     * Copies all ingredients, including those with a null ratingScore, into a new list so
     * sortIngredients never reorders the shared array.
     */
    override fun onAllTabSelected() {
        val filteredIngrs = ArrayList<Ingredient>()
        if (ingredients.isNotEmpty()) {
            for (item in ingredients) {
                filteredIngrs.add(item)
            }
        }
        sortIngredients(filteredIngrs)
        recyclerView?.adapter =
            IngredientAdapter(this, filteredIngrs, itemLayout, this)
    }

    override fun onRedTabSelected() {
        val filteredIngrs = ArrayList<Ingredient>()
        if (ingredients.isNotEmpty()) {
            for (item in ingredients) {
                // Null scores count as 0 and are dropped. The lower bound is exclusive, so a score
                // of 300 lands in the green tab, not here, while 600 stays here.
                if ((item.ratingScore ?: 0) > 300 && (item.ratingScore ?: 0) <= 600) {
                    filteredIngrs.add(item)
                }
            }
        }
        sortIngredients(filteredIngrs)
        recyclerView?.adapter =
            IngredientAdapter(this, filteredIngrs, itemLayout, this)
    }

    override fun onGreyTabSelected() {
        val filteredIngrs = ArrayList<Ingredient>()
        if (ingredients.isNotEmpty()) {
            for (item in ingredients) {
                // A score of 600 falls outside this range because the lower bound is exclusive;
                // 900 is included.
                if ((item.ratingScore ?: 0) > 600 && (item.ratingScore ?: 0) <= 900) {
                    filteredIngrs.add(item)
                }
            }
        }
        sortIngredients(filteredIngrs)
        recyclerView?.adapter =
            IngredientAdapter(this, filteredIngrs, itemLayout, this)
    }

    override fun onGreenTabSelected() {
        val filteredIngrs = ArrayList<Ingredient>()
        if (ingredients.isNotEmpty()) {
            for (item in ingredients) {
                // Both bounds are inclusive, so 100 and 300 both count as green. Scores below 100,
                // including null mapped to 0, show only in the all tab.
                if ((item.ratingScore ?: 0) >= 100 && (item.ratingScore ?: 0) <= 300) {
                    filteredIngrs.add(item)
                }
            }
        }
        sortIngredients(filteredIngrs)
        recyclerView?.adapter =
            IngredientAdapter(this, filteredIngrs, itemLayout, this)
    }

    /**
     * A tap shows the premium dialog only when the remote light limit is active and the user is
     * not subscribed. Every other case logs the view and opens the detail screen, passing both the
     * tapped ingredient and the product.
     */
    override fun onIngredientClick(position: Int, item: Ingredient) {
        // Se l'utente non è premium e il limite "light" è attivo,
        // mostra il dialog premium anziché navigare.
        if (codecheckApp.isRemoteConfigLightLimitActive()){
            if (!SubscriptionManager.instance.isSubscribed) {
                showPremiumDialog()
                return
            }else{
                codecheckApp.logConnectionEventWithThreeParams(
                    "prod_ing_view",
                    "product_ean_id",product?.ean.toString()+"_"+product?.id.toString(),
                    "category_id", product?.categoryId.toString(),
                    "category_name", product?.categoryName?:""
                )
                val ingredientDetailIntent = Intent(this@IngredientsActivity, IngredientDetailActivity::class.java)
                ingredientDetailIntent.putExtra("ingredient", item)
                ingredientDetailIntent.putExtra("product", product)
                startActivity(ingredientDetailIntent)
            }
        }else{
            codecheckApp.logConnectionEventWithThreeParams(
                "prod_ing_view",
                "product_ean_id",product?.ean.toString()+"_"+product?.id.toString(),
                "category_id", product?.categoryId.toString(),
                "category_name", product?.categoryName?:""
            )
            val ingredientDetailIntent = Intent(this@IngredientsActivity, IngredientDetailActivity::class.java)
            ingredientDetailIntent.putExtra("ingredient", item)
            ingredientDetailIntent.putExtra("product", product)
            startActivity(ingredientDetailIntent)
        }
    }

    override fun onStart() {
        toggleFullscreenWebView(true)
        super.onStart()
        displayReviewIfNeeded()
    }

    override fun onResume() {
        super.onResume()
        // Re-run on each resume, so a subscription bought elsewhere, such as from the paywall,
        // removes the ad on return.
        refreshAds()
    }

    /**
     * Subscribers get the ad view removed and return early. Otherwise, a listener on the view from
     * createAdView shows the view once it loads and removes it on failure. A null view leaves the
     * ad untouched.
     */
    fun refreshAds() {
        if (SubscriptionManager.instance.isSubscribed) {
            adManager?.removeAdView()
            adapter?.notifyDataSetChanged()
            return
        }
        val adManagerAdView: AdManagerAdView? = adManager?.createAdView(this)
        if (adManagerAdView != null) {
            adManagerAdView.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    adManager?.showAdView(adManagerAdView)
                    adapter?.notifyDataSetChanged()
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    adManager?.removeAdView()
                    adapter?.notifyDataSetChanged()
                }
            }
        }
    }


    fun showPremiumDialog() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_premium_feature_ingredient_lock)
        // Back presses and outside taps can't dismiss the dialog; only the close icon or the
        // see-more button closes it.
        dialog.setCancelable(false)

        // Imposta il font per il titolo
        val titleTextView = dialog.findViewById<TextView>(R.id.title)
        // The same regular font file is applied in bold to both the title and the body text.
        val fontManager = FontManager.getInstance().getTypeface("fonts/poppins_regular.otf", assets)
        titleTextView.setTypeface(fontManager, Typeface.BOLD)

        // Imposta il font per il contenuto della textView
        val contentTextView = dialog.findViewById<TextView>(R.id.textView)
        contentTextView.setTypeface(FontManager.getInstance().getTypeface("fonts/poppins_regular.otf", assets), Typeface.BOLD)

        val close = dialog.findViewById<ImageView>(R.id.closeDialog)
        val seeMore = dialog.findViewById<Button>(R.id.seeMoreButton)

        // Opens the paywall with its default placement using the application context, then
        // dismisses the dialog so it is gone on return.
        seeMore.setOnClickListener { view ->
            startActivity(PaywallPurchasley.createIntent(applicationContext, PaywallPurchasley.defaultPlacement))
            dialog.dismiss()
        }

        close.setOnClickListener { view -> dialog.dismiss() }

        dialog.show()
    }

    /**
     * Names this screen as the ingredient list for Firebase analytics reporting.
     */
    override fun screenName(): CCFirebaseAnalitycs.CodecheckAppScreen = CCFirebaseAnalitycs.CodecheckAppScreen.ingredientList

    companion object {
        private val TAG = IngredientsActivity::class.java.simpleName
    }
}
