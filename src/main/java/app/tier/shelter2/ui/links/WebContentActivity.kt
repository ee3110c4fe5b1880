/*
 * Shows one external link's page in a WebView, with request headers supplied by a RepairViewModel
 * taken from a Koin scope. onCreate reads the link and its path from the intent, and setUpScreen
 * shows either the WebView or an error container with a retry button, depending on connectivity.
 * setupWebView tells the view model it is ready and loads the page each time headers arrive.
 * onDestroy disposes those subscriptions and closes the scope only when this screen created it.
 */
package app.tier.shelter2.ui.links

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient

import app.tier.shelter2.R
import app.tier.shelter2.model.ExternalLink
import app.tier.shelter2.ui.base.ReceiverAppCompatActivity
import app.tier.shelter2.ui.repair.RepairViewModel
import app.tier.shelter2.utils.isNetworkConnectionAvailable

import io.reactivex.disposables.CompositeDisposable

import kotlinx.android.synthetic.main.activity_web_content.*

import org.koin.android.ext.android.getKoin
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

/**
 * Activity to show external link contents
 *
 */
class WebContentActivity : ReceiverAppCompatActivity() {
    /**
     * The scope is looked up by id and made only if absent, so this screen can share the
     * RepairViewModel of an open repair scope. Without one (e.g. from a work order) this screen
     * starts the view model itself and closes the scope it made.
     */
    private val repairOpen = getKoin().getScopeOrNull("RepairActivity") != null
    /**
     * Properties initialize in declaration order, so repairOpen is checked before this call can
     * create the scope; swapping the two lines would make repairOpen always true.
     */
    private val repairScope = getKoin().getOrCreateScope("RepairActivity", named("repairScope"))
    /**
     * Lazy, so the view model is resolved from repairScope on first use, which is in onCreate or
     * setupWebView.
     */
    private val viewModel: RepairViewModel by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        repairScope.get<RepairViewModel>()
    }
    /**
     * Holds the header subscriptions that load the page; it is cleared in onDestroy so no load
     * runs after the activity is gone.
     */
    private val aliveDisposableBag = CompositeDisposable()
    private lateinit var linkPath: String

    /**
     * Intent extra keys; callers must supply both, because onCreate fails without either one.
     */
    companion object {
        const val EXTRA_LINK = "EXTERNAL_LINK"
        const val EXTRA_LINK_PATH = "LINK_PATH"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_content)
        // Only when this screen created the scope does it start the view model; a shared view
        // model has already been started by its own screen.
        if (!repairOpen) viewModel.onViewCreated()
        val externalLink =
            intent.getParcelableExtra<ExternalLink>(EXTRA_LINK)
                ?: throw IllegalArgumentException("Required value was null.")
        // The cast fails if the path extra is missing, ending onCreate just as a missing link
        // does.
        linkPath = intent.getStringExtra(EXTRA_LINK_PATH) as String

        supportActionBar?.run {
            elevation = 0f
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_keyboard_arrow_left)
            title = externalLink.title
        }

        setUpScreen(externalLink.id)

        // Retry repeats the connectivity check, so the page loads once the network is back.
        retryButton.setOnClickListener {
            setUpScreen(externalLink.id)
        }
    }

    private fun setUpScreen(id: Int) {
        val isNetworkAvailable = isNetworkConnectionAvailable()

        webView.visibility = if (isNetworkAvailable) View.VISIBLE else View.GONE
        errorContainer.visibility = if (isNetworkAvailable) View.GONE else View.VISIBLE

        if (isNetworkAvailable) setupWebView(id)
    }

    private fun setupWebView(id: Int) = with(webView) {
        settings.allowContentAccess = true

        webViewClient = object : WebViewClient() {
            // Returning false keeps every navigated link inside this WebView rather than handing
            // it to another app.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                return false
            }
        }
        // The ready signal goes to the view model before subscribing to headers.
        viewModel.webInput.ready.accept(Unit)
        aliveDisposableBag.add(
            viewModel.webOutput.headers.subscribe {
                loadUrl("https://web.example$linkPath$id", it)
            }
        )
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onDestroy() {
        aliveDisposableBag.clear()
        // A shared scope is left open for the screen that owns it; only a scope created here is
        // closed.
        if (!repairOpen) repairScope.close()
        super.onDestroy()
    }
}
