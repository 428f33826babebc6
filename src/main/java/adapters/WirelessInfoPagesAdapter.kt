package adapters

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import dk.rallara.Fragments.Wireless.WirelessInfoPage
import models.InfoPage
import rx.subjects.PublishSubject

/**
 * Only the visible page is resumed.
 */
class WirelessInfoPagesAdapter(var pages: List<InfoPage>, var onOkClicked: PublishSubject<Boolean>, fm: FragmentManager) : FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getCount(): Int {
        return pages.size
    }

    /**
     * Only the final page gets isLast true. Every page's OK click is forwarded into the shared
     * onOkClicked subject.
     */
    override fun getItem(position: Int): Fragment {
        val page = pages[position]
        val isLast = position == pages.size - 1

        val wirelessInfoPage = WirelessInfoPage.newInstance(page, isLast)
        wirelessInfoPage.onOkClicked.subscribe { value -> onOkClicked.onNext(value) }
        return wirelessInfoPage
    }

    /**
     * Pages the pager restores after a recreation come back without getItem, so they are
     * subscribed here; each page once.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val wirelessInfoPage = super.instantiateItem(container, position) as WirelessInfoPage
        if (!wirelessInfoPage.onOkClicked.hasObservers())
            wirelessInfoPage.onOkClicked.subscribe { value -> onOkClicked.onNext(value) }
        return wirelessInfoPage
    }
}
