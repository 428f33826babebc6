/*
 * Hosts a ViewPager of wireless info pages loaded from DataProvider, with a CircleIndicator
 * showing the position. The adapter receives the fragment's onOkClicked subject and its child
 * fragment manager. When a true value arrives, the pages are marked hidden in user preferences and
 * this fragment is popped.
 */
package dk.rallara.Fragments.Wireless

import adapters.WirelessInfoPagesAdapter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.viewpager.widget.ViewPager

import dk.rallara.Fragments.BaseFragment
import dk.rallara.R

import kotlin.jvm.JvmStatic

import me.relex.circleindicator.CircleIndicator

import models.InfoPage

import providers.DataProvider

import rx.subjects.PublishSubject

class WirelessInfoPages  : BaseFragment() {

    lateinit var infoPages: List<InfoPage>
    lateinit var adapter: WirelessInfoPagesAdapter
    var onOkClicked = PublishSubject.create<Boolean>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {

        }
        // Pages and adapter are built once per fragment instance in onCreate, so a recreated view
        // reuses the same adapter and subject.
        infoPages = DataProvider().getInfoPages(requireContext())
        adapter = WirelessInfoPagesAdapter(infoPages, onOkClicked, childFragmentManager)

        // A false value is ignored, so only true values hide the pages and pop the fragment.
        onOkClicked.subscribe {
            if (it) {
                userPreferences.hideWirelessInfoPages = true
                popFragment()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_wireless_info_pages, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<ViewPager>(R.id.viewPager).adapter = adapter
        // The indicator is attached after the adapter is set, so it is linked to a pager that
        // already has its pages.
        requireView().findViewById<CircleIndicator>(R.id.indicator).setViewPager(requireView().findViewById<ViewPager>(R.id.viewPager))
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         * @return A new instance of fragment WirelessInfoPages.
         */
        @JvmStatic
        fun newInstance() =
                WirelessInfoPages().apply {
                    // The arguments bundle is empty, as this fragment reads no arguments.
                    arguments = Bundle().apply {

                    }
                }
    }
}
