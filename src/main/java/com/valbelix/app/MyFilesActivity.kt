package com.valbelix.app

import C1.TabPagerMediator
import C1.TabSelectListener
import G.ContextColors
import I0.ActivityWindowListener
import J0.MyFilesPagerAdapter
import K0.MyFilesBinding
import K1.EdgeToEdgeUtils
import K1.ViewBindingUtils
import O0.BannerAdManager
import Q.ViewInsetsCompat
import Q.WindowControllerApi26Compat
import Q.WindowControllerCompat
import D.PreferencesManager
import a.AnalyticsHelper

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.tabs.TabLayout

/**
 * Activity showing the user's files in tabs.
 */
class MyFilesActivity : AppCompatActivity() {
    private lateinit var binding: MyFilesBinding
    private val bannerAdManager = BannerAdManager.getInstance()
    
    // Adapter for ViewPager
    private lateinit var pagerAdapter: MyFilesPagerAdapter
    
    override fun attachBaseContext(newBase: Context) {
        val context = android.support.v4.media.session.b_2.L(newBase)
        super.attachBaseContext(context)
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Draw behind the system bars
        EdgeToEdgeUtils.setDecorFitsSystemWindows(window, false)
        
        // Inflate the layout and bind its views
        val view = layoutInflater.inflate(2131558432, null, false)
        // Each required view lookup throws this with the resource name, so a layout missing any of
        // these ids fails onCreate here instead of leaving the binding half-filled.
        fun missingView(id: Int) =
            NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))
        val adImage = ViewBindingUtils.findChildViewById(2131361866, view) as ImageView?
            ?: throw missingView(2131361866)
        val appBar = ViewBindingUtils.findChildViewById(2131361882, view) as AppBarLayout?
            ?: throw missingView(2131361882)
        val tabLayout = ViewBindingUtils.findChildViewById(2131362350, view) as TabLayout?
            ?: throw missingView(2131362350)
        val toolbar = ViewBindingUtils.findChildViewById(2131362388, view) as MaterialToolbar?
            ?: throw missingView(2131362388)
        val pager = ViewBindingUtils.findChildViewById(2131362422, view) as ViewPager2?
            ?: throw missingView(2131362422)
        // Assumes the inflated root is a ConstraintLayout; any other root type throws
        // ClassCastException.
        val root = view as ConstraintLayout
        val myFilesBinding = MyFilesBinding()
        myFilesBinding.root = root
        myFilesBinding.adImage = adImage
        myFilesBinding.appBar = appBar
        myFilesBinding.tabLayout = tabLayout
        myFilesBinding.toolbar = toolbar
        myFilesBinding.pager = pager
        // Assigned before setContentView, since everything below reads the views through binding.
        binding = myFilesBinding
        setContentView(root)
        
        // Initialize analytics
        AnalyticsHelper.initialize(this)
        AnalyticsHelper.logScreen("my_files_activity")
        
        // Set up action bar
        setSupportActionBar(binding.toolbar as MaterialToolbar)
        supportActionBar?.title = getString(R.string.my_files_title)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        
        // Color the status bar and navigation bar
        window.statusBarColor = ContextColors.getColor(this, R.color.gray_5)
        window.navigationBarColor = ContextColors.getColor(this, R.color.gray_3)
        
        // Pick the controller for the running API level and set the system bar icon appearance
        val decorHelper = PreferencesManager(window.decorView)
        val sdkInt = Build.VERSION.SDK_INT
        val insetsController: WindowControllerCompat
        // SDK 30 and up wrap the window's own insets controller, SDK 26 to 29 use the API 26
        // variant, and older versions use the plain window wrapper.
        if (sdkInt >= 30) {
            insetsController = WindowControllerCompat(window.insetsController, decorHelper)
            insetsController.window = window
        } else if (sdkInt >= 26) {
            insetsController = WindowControllerApi26Compat(window, decorHelper)
        } else {
            insetsController = WindowControllerCompat(window, decorHelper)
        }
        // Passing false turns off the light appearance on both bars.
        insetsController.setAppearanceLightStatusBars(false)
        insetsController.setAppearanceLightNavigationBars(false)
        
        // Initialize window inset listener
        ViewInsetsCompat.setWindowInsetsListener(
            binding.root as ConstraintLayout,
            ActivityWindowListener(this)
        )
        
        // Initialize ViewPager and mediator
        try {
            // Set up the ViewPager adapter
            pagerAdapter = MyFilesPagerAdapter(this)
            (binding.pager as ViewPager2).adapter = pagerAdapter
            
            // Connect TabLayout with ViewPager
            val tabMediator = TabPagerMediator(
                binding.tabLayout as TabLayout,
                binding.pager as ViewPager2,
                ActivityWindowListener(this)
            )
            tabMediator.attach()
            
            // Register listener to track tab changes
            val tabListener = TabSelectListener(this, 1)
            // A listener is added only when no equal one is already in the list, so tab selection
            // callbacks do not fire twice for it.
            val selectedListeners = (binding.tabLayout as TabLayout).K
            if (!selectedListeners.contains(tabListener)) {
                selectedListeners.add(tabListener)
            }
        } catch (e: Exception) {
            // A pager setup failure is only logged, so the screen still opens, possibly with an
            // empty pager.
            Log.e("MyFilesActivity", "Error setting up ViewPager: ${e.message}", e)
        }
        
        // Set up banner ad
        try {
            bannerAdManager.loadBanner(binding.adImage as ImageView, this)
        } catch (e: Exception) {
            // Ad failures are only logged, so the rest of the screen stays usable.
            Log.e("MyFilesActivity", "Error setting up banner ad: ${e.message}", e)
        }
    }
    
    
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The Up arrow enabled above finishes this activity rather than opening a parent
            // screen.
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
