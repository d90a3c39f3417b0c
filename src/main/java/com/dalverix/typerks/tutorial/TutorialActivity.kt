/*
 * Shows an onboarding pager built from a page list and two URLs passed in the launching intent.
 * onCreate inflates the binding and turns the "pages" extra into a typed list. Only when both URL
 * extras are present does it publish a TutorialState to the view model, attach the pager adapter,
 * copy each selected page index into viewModel.currentPage and set a bold asset font on the title
 * and subtitle. If either URL is missing, it only logs an error and leaves the pager without an
 * adapter.
 */
package com.dalverix.typerks.tutorial

import android.graphics.Typeface
import android.os.Bundle
import androidx.activity.viewModels
import androidx.viewpager2.widget.ViewPager2
import com.dalverix.typerks.activities.BaseActivity
import com.dalverix.typerks.models.TutorialPage
import databinding.TutorialBinding
import onboarding.TutorialPagerAdapter
import onboarding.TutorialState
import onboarding.TutorialViewModel
import logging.AppLogger

class TutorialActivity : BaseActivity() {
    private val viewModel: TutorialViewModel by viewModels()
    private lateinit var binding: TutorialBinding
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = TutorialBinding.inflate(layoutInflater)
        // Setting the lifecycle owner lets observable values bound in the layout refresh while
        // this activity is active.
        binding.lifecycleOwner = this
        setContentView(binding.root)
        // The "pages" extra must be present, because a missing extra makes this cast throw.
        val pagesArray = intent.getSerializableExtra("pages") as Array<*>
        // Each element is cast one by one, so any element that is not a TutorialPage throws; three
        // elements give a list of three in the same order.
        val pages = Array(pagesArray.size) { pagesArray[it] as TutorialPage }.asList()
        val signInUrl = intent.getStringExtra("signInUrl")
        val createAccountUrl = intent.getStringExtra("createAccountUrl")
        if(signInUrl != null && createAccountUrl != null) {
            viewModel.tutorialState.value = TutorialState(pages, signInUrl, createAccountUrl)
            binding.viewModel = viewModel
            binding.viewPager.apply {
                adapter = TutorialPagerAdapter(pages)
                
                registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                    override fun onPageSelected(position: Int) {
                        super.onPageSelected(position)
                        // position is zero-based, so the first page sets 0.
                        viewModel.currentPage.value = position
                    }
                })
            }
    
            val typefaceBold = Typeface.createFromAsset(assets, "fonts/Bozon-Bold.otf")
            binding.titleText.typeface = typefaceBold
            binding.subtitleText.typeface = typefaceBold
        } else {
            AppLogger.error("Sign in and create account URLs are absent!")
        }
    }
}
