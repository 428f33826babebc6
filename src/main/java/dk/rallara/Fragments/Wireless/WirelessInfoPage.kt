/*
 * Shows one page of the wireless info pager. onCreate reads an InfoPage and a last-item flag from
 * the arguments, and onViewCreated binds the title, text and image. The OK button's container is
 * shown only on the last page, and a tap emits the last-item flag on onOkClicked. Instances get
 * their arguments from newInstance.
 */
package dk.rallara.Fragments.Wireless

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import dk.rallara.Fragments.BaseFragment
import dk.rallara.R

import kotlin.jvm.JvmStatic

import models.InfoPage

import rx.subjects.PublishSubject

private const val ARG_PAGE = "page"
private const val ARG_LAST_ITEM = "last_item"

/**
 * A simple [Fragment] subclass.
 * Use the [WirelessInfoPage.newInstance] factory method to
 * create an instance of this fragment.
 */
class WirelessInfoPage : BaseFragment() {

    private var isLastItem = false
    private lateinit var page: InfoPage
    /**
     * Anyone subscribed receives one value per OK tap, the page's isLastItem flag.
     */
    var onOkClicked = PublishSubject.create<Boolean>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // page is lateinit, so without this argument onViewCreated fails when it reads
            // page.title.
            page = it.getSerializable(ARG_PAGE) as InfoPage
            isLastItem = it.getBoolean(ARG_LAST_ITEM)

        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_wireless_info_page, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.title).text = page.title
        requireView().findViewById<TextView>(R.id.text).text = page.text
        requireView().findViewById<ImageView>(R.id.image).setImageDrawable(ContextCompat.getDrawable(requireContext(), page.imageDrawableId))
        // GONE removes the container from layout, so pages other than the last have no room
        // reserved for the button.
        requireView().findViewById<RelativeLayout>(R.id.btnOkContainer).visibility = if (isLastItem) View.VISIBLE else View.GONE
        requireView().findViewById<TextView>(R.id.btnOk).setOnClickListener {
            onOkClicked.onNext(isLastItem)
        }
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @return A new instance of fragment WirelessInfoPage.
         */
        @JvmStatic
        fun newInstance(page: InfoPage, isLastItem: Boolean) =
                WirelessInfoPage().apply {
                    // The page is stored as Serializable, matching the cast back to InfoPage in
                    // onCreate.
                    arguments = Bundle().apply {
                        putSerializable(ARG_PAGE, page)
                        putBoolean(ARG_LAST_ITEM, isLastItem)
                    }
                }
    }
}
