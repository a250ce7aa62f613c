/*
 * Shows a product's shop offers in a list and opens a tapped offer's link in the browser. onCreate
 * reads the Product from the intent, builds the custom action bar and attaches an OffersAdapter.
 * onStart decides whether the product needs fresh offer details; if so, it runs fetchOffers on an
 * io thread through an RxJava Observable. The fetched Product replaces the field on the main
 * thread. updateOffersView then copies its quotes into the offers array, which both the adapter
 * and onMenuRowClicked index. The subscription field holds the single request in flight.
 */
package info.codecheck.android.ui.offers

import android.content.Intent
import android.content.res.Resources
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.ui.FontManager

import offerlist.OffersAdapter

import info.codecheck.android.R
import info.codecheck.android.model.CodecheckService
import info.codecheck.android.model.Offer
import info.codecheck.android.model.Product
import info.codecheck.android.ui.BaseActivity
import info.codecheck.android.ui.MoreMenuView

import java.util.Date

import rx.Observable
import rx.Observer
import rx.Subscriber
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class ShopFinderActivity : BaseActivity(), MoreMenuView {

    /**
     * The one offers request in flight; unsubscribeOffers cancels and clears it so at most one
     * runs at a time.
     */
    private var subscription: Subscription? = null

    /**
     * Starts as the intent's "product" extra and is replaced by each product that onNext receives.
     */
    private var product: Product? = null
    /**
     * Quotes currently shown in the list; the row position given to onMenuRowClicked indexes into
     * this array, which is empty when the product has no offer list.
     */
    private var offers: Array<out Offer?> = arrayOfNulls<Offer>(0)

    private var offersAdapter: OffersAdapter? = null

    private var counterView: TextView? = null
    private var backButton: LinearLayout? = null

    /**
     * Cached from getResources() in onCreate and used to read the empty-list text.
     */
    private var resources: Resources? = null
    /**
     * Set at the end of onCreate and passed to isRecentlyChecked in onStart.
     */
    private var createdAt: Date? = null

    /**
     * Nothing is fetched until subscription; the work then runs on the scheduler chosen by
     * subscribeOn and emits through the subscriber handed to fetchOffers.
     */
    private fun createOffersObservable(requestType: Long, dbProduct: Product?): Observable<Product?> {
        return Observable.create { it ->
            fetchOffers(requestType, dbProduct, it)
        }
    }

    private fun createOffersSubscriber(): Observer<Product?> {
        return object : Observer<Product?> {
            override fun onCompleted() {}
            /**
             * Shows the error's localized message inside the data_not_loaded_reason format string.
             */
            override fun onError(e: Throwable) {
                Toast.makeText(
                    this@ShopFinderActivity,
                    String.format(
                        getString(R.string.data_not_loaded_reason),
                        e.localizedMessage
                    ),
                    Toast.LENGTH_SHORT
                ).show()
            }

            /**
             * Runs on the main thread; invalidateOptionsMenu rebuilds the menu for the new product
             * before the list is refreshed.
             */
            override fun onNext(product: Product?) {
                this@ShopFinderActivity.product = product
                invalidateOptionsMenu()
                updateOffersView()
            }
        }
    }

    private fun subscribeToOffers() {
        // Cancels any earlier request first, so repeated onStart calls do not leave two fetches
        // writing product.
        unsubscribeOffers()

        // offers details flag
        val observable = createOffersObservable(1073741824L, product)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

        // subscribeOn moves fetchOffers onto the io pool, while observeOn delivers onNext and
        // onError on the main thread, where the views are touched.
        subscription = observable.subscribe(createOffersSubscriber())
    }

    private fun unsubscribeOffers() {
        subscription?.let {
            it.unsubscribe()
            subscription = null
        }
    }

    override fun onPaywallRequested() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_offers)
        resources = getResources()
        //ACTION BAR
        //put custom title view
        setSupportActionBar(findViewById<View>(R.id.prod_offers_toolbar) as Toolbar)
        val inflater =
                this.layoutInflater
        val view = inflater.inflate(R.layout.prod_offers_action_bar, null)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true)
            actionBar.setDisplayShowTitleEnabled(true)
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setHomeButtonEnabled(true)
            actionBar.setCustomView(view)
            // With DISPLAY_SHOW_CUSTOM as the only option, just the inflated
            // prod_offers_action_bar view is shown, so back navigation comes from
            // action_bar_back_btn below.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)

            // These views are looked up only when an action bar exists; otherwise backButton and
            // counterView stay null and the safe calls in updateOffersView skip the counter.
            val toolbarBackButton = findViewById<LinearLayout>(R.id.action_bar_back_btn)
            backButton = toolbarBackButton
            if (toolbarBackButton != null) {
                //set up custom behaviour for up arrow on action bar
                toolbarBackButton.setOnClickListener { onBackPressed() }
            }
            val offersTitleView = findViewById<TextView>(R.id.offers_title)
            setTitlesFontsInActionBar(
                findViewById<TextView>(R.id.prod),
                offersTitleView
            )

            counterView = findViewById<TextView>(R.id.offers_counter)
        }


        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.setHasFixedSize(true)
        val llm = LinearLayoutManager(this)
        recyclerView.setLayoutManager(llm)

        // Null when the launching intent carried no "product" extra.
        product = getIntent().getSerializableExtra("product") as Product?
        offersAdapter = OffersAdapter(this, this)
        // Text the adapter shows when there are no offers.
        offersAdapter!!.setEmptyText(if (resources != null) resources!!.getString(R.string.prices_no_offers) else null)

        // Fills the adapter from the intent's product before any request, so offers already
        // present show at once.
        updateOffersView()

        recyclerView.setAdapter(offersAdapter)
        createdAt = Date()

    }

    override fun onStart() {
        super.onStart()
        // If isRecentlyChecked is true for this product id (0 when there is no product) and
        // creation time, details is reset to 0, so the hasDetails check below fails and offers are
        // fetched again.
        if (codecheckApp.isRecentlyChecked(
                product?.id ?: 0L,
                createdAt
            )
        ) {
            product?.details = 0L
        }

        // Fetches when there is no product, or when it lacks the offers-details value 1073741824
        // that fetchOffers requests.
        if (product == null || !product!!.hasDetails(1073741824L)) {
            subscribeToOffers()
        }
    }


    /**
     * Copies the product's quotes into offers, or an empty array when there is no offer list, and
     * passes them to the adapter; the counter shows the count, so 4 quotes display "4".
     */
    fun updateOffersView() {
        if (product?.offerList != null) {
            offers = product?.offerList?.quotes ?: arrayOfNulls<Offer>(0)
            counterView?.setVisibility(View.VISIBLE)
            counterView?.setTypeface(
                FontManager.getInstance().getTypeface("fonts/poppins_regular.otf", assets),
                Typeface.BOLD
            )
            counterView?.setText(offers.size.toString())

        } else {
            offers = arrayOfNulls<Offer>(0)
        }
        offersAdapter?.setOffers(offers)
    }


    override fun openPersonalization() {

    }

    override fun onMenuRowClicked(i: Int) {
        // Ignores positions at or past the end of offers.
        if (offers.size <= i) return
        val offer = offers[i]

        // Logs the merchant name under shop/link with -1 as the long value, then opens the offer's
        // link with ACTION_VIEW.
        codecheckApp.logEventWithLongParam("shop", "link", offer?.merchantName, -1)
        val browserIntent =
            Intent(Intent.ACTION_VIEW, Uri.parse(offer?.link))
        startActivity(browserIntent)
    }

    companion object {

        private val TAG = ShopFinderActivity::class.java.getSimpleName()

        /**
         * Runs on the subscribing thread. For type 1073741824 it emits the product returned by
         * fetchProduct, for any other type it emits null, and in both cases it then completes.
         */
        private fun fetchOffers(
            type: Long,
            product: Product?,
            emitter: Subscriber<in Product?>
        ) {

            // Takes the app-wide session from BaseActivity.codecheckApp because the companion has
            // no activity instance.
            val service = CodecheckService(BaseActivity.codecheckApp.session)

            if (type == 1073741824L) {
                emitter.onNext(service.fetchProduct(product, type))
            } else {
                emitter.onNext(null)
            }

            emitter.onCompleted()
        }
    }
}
