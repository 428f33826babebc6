/*
 * Shows one support page: its title in both the toolbar and the body, its HTML text, and an image
 * slideshow. The Page comes from the "page" argument, is read in onCreate and is shown in
 * onViewCreated.
 */
package dk.rallara.Fragments.Support

import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.smarteist.autoimageslider.SliderLayout
import com.smarteist.autoimageslider.SliderView

import dk.rallara.Fragments.BaseFragment
import dk.rallara.R

import models.Page

class SupportPageFragment : BaseFragment() {

    lateinit var page: Page

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This throws if the "page" argument is missing or is not a Page, so callers must always
        // put one in the arguments.
        page = requireArguments().getSerializable("page") as Page
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_support_page, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.toolbarTitle).text = page.title
        requireView().findViewById<TextView>(R.id.txtTitle).text = page.title

        // The HTML is parsed with FROM_HTML_MODE_COMPACT on API 24 and above. Older versions fall
        // back to the one-argument Html.fromHtml.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            requireView().findViewById<TextView>(R.id.txtText).setText(
                Html.fromHtml(
                    page.text,
                    Html.FROM_HTML_MODE_COMPACT
                )
            )
        else
            requireView().findViewById<TextView>(R.id.txtText).setText(Html.fromHtml(page.text))

        setupSlideshow()
    }

    private fun setupSlideshow() {

        // A page with no images hides the slider entirely instead of showing an empty one.
        if (page.images.isEmpty()) {
            requireView().findViewById<SliderLayout>(R.id.slideShow).visibility = View.GONE
            return
        }

        // The slider's scroll time is set to 100000 seconds before any views are added.
        requireView().findViewById<SliderLayout>(R.id.slideShow).setScrollTimeInSec(100000)

        page.images.forEach{
            val sliderView = SliderView(context)
            // Each image URL becomes its own center-cropped slide, added in list order.
            sliderView.imageUrl = it
            sliderView.imageScaleType = ImageView.ScaleType.CENTER_CROP

            sliderView.setOnSliderClickListener {
            }
            requireView().findViewById<SliderLayout>(R.id.slideShow).addSliderView(sliderView)
        }
    }

}
