/*
 * Builds the user's file screen by inflating a layout by hand, looking up its views by id and
 * storing them in a binding. It then sets up drawing behind the system bars, a toolbar with an up
 * button, a tabbed pager and a banner ad. All setup runs in onCreate in a fixed order: the
 * lateinit binding must be filled before setContentView and before any later step reads it. Pager
 * setup and ad setup each have their own try block, so a failure in either is only logged and the
 * screen still shows.
 */
package com.valbelix.app

import com.valbelix.app.databinding.MyFilesBinding
import app.ads.BannerAdManager
import app.analytics.AnalyticsHelper

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.viewbinding.ViewBindings
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

/**
 * Activity showing the user's files in tabs.
 */
class MyFilesActivity : AppCompatActivity() {
    private lateinit var binding: MyFilesBinding
    private val bannerAdManager = BannerAdManager.getInstance()
    
    // Adapter for ViewPager
    private lateinit var pagerAdapter: MyFilesPagerAdapter
    
    /**
     * The context returned by ContextWrapperCompat.wrap becomes the base context, so every
     * resource lookup in this activity goes through it.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ContextWrapperCompat.wrap(newBase))
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Draw behind the system bars
        WindowCompat.setDecorFitsSystemWindows(window, false)
        
        // Inflate the layout and bind its views
        val view = layoutInflater.inflate(R.layout.activity_my_files, null, false)
        // Builds an exception that names the missing id. It is thrown at once, so a layout without
        // a required view fails here rather than later as a null view.
        fun missingView(id: Int) =
            NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))
        val adImage = ViewBindings.findChildViewById<ImageView>(view, R.id.adImage)
            ?: throw missingView(R.id.adImage)
        val appBar = ViewBindings.findChildViewById<AppBarLayout>(view, R.id.appBar)
            ?: throw missingView(R.id.appBar)
        val tabLayout = ViewBindings.findChildViewById<TabLayout>(view, R.id.tabLayout)
            ?: throw missingView(R.id.tabLayout)
        val toolbar = ViewBindings.findChildViewById<MaterialToolbar>(view, R.id.toolbar)
            ?: throw missingView(R.id.toolbar)
        val pager = ViewBindings.findChildViewById<ViewPager2>(view, R.id.viewPager)
            ?: throw missingView(R.id.viewPager)
        // This cast assumes the layout's root is a ConstraintLayout and throws ClassCastException
        // otherwise.
        val root = view as ConstraintLayout
        val myFilesBinding = MyFilesBinding()
        myFilesBinding.root = root
        myFilesBinding.adImage = adImage
        myFilesBinding.appBar = appBar
        myFilesBinding.tabLayout = tabLayout
        myFilesBinding.toolbar = toolbar
        myFilesBinding.pager = pager
        binding = myFilesBinding
        setContentView(root)
        
        // Initialize analytics
        AnalyticsHelper.initialize(this)
        AnalyticsHelper.logScreenView("my_files_activity")
        
        // Set up action bar
        setSupportActionBar(binding.toolbar)
        supportActionBar?.title = getString(R.string.my_files_title)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        
        // Color the status bar and navigation bar
        window.statusBarColor = ContextCompat.getColor(this, R.color.gray_5)
        window.navigationBarColor = ContextCompat.getColor(this, R.color.gray_3)
        
        // Set the system bar icon appearance
        val insetsController = WindowInsetsControllerCompat(window, window.decorView)
        // Passing false gives light icons, suited to the dark bar colours set above.
        insetsController.setAppearanceLightStatusBars(false)
        insetsController.setAppearanceLightNavigationBars(false)
        
        // Initialize window inset listener
        ViewCompat.setOnApplyWindowInsetsListener(
            binding.root,
            ActivityWindowListener(this)
        )
        
        // Initialize ViewPager and mediator
        try {
            // Set up the ViewPager adapter
            pagerAdapter = MyFilesPagerAdapter(this)
            // The adapter must be set before the mediator attaches, because
            // TabLayoutMediator.attach throws if the pager has no adapter.
            binding.pager.adapter = pagerAdapter
            
            // Connect TabLayout with ViewPager
            val tabMediator = TabLayoutMediator(
                binding.tabLayout,
                binding.pager,
                ActivityWindowListener(this)
            )
            // A second, separate ActivityWindowListener instance serves as the mediator's tab
            // configuration strategy.
            tabMediator.attach()
            
            // Register listener to track tab changes
            val tabListener = TabSelectListener()
            binding.tabLayout.addOnTabSelectedListener(tabListener)
        } catch (e: Exception) {
            // If this fails before pagerAdapter is assigned, that lateinit field stays
            // uninitialised and reading it later would throw.
            Log.e("MyFilesActivity", "Error setting up ViewPager: ${e.message}", e)
        }
        
        // Set up banner ad
        try {
            // Ad failures are only logged, so the file screen works without a banner.
            bannerAdManager.loadBanner(binding.adImage, this)
        } catch (e: Exception) {
            Log.e("MyFilesActivity", "Error setting up banner ad: ${e.message}", e)
        }
    }
    
    
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // This id comes from the up arrow enabled in onCreate. The activity finishes and
            // returns true to mark the event as handled.
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
