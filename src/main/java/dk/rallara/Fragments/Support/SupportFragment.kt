/*
 * Shows a list of support pages and sends each selected page to the screen that fits it. An
 * instance with no "page" argument is the root: it loads the top-level pages from the server in
 * the background. An instance given a page shows that page's child pages and its title, and each
 * tapped page with children opens a new instance one level deeper. The adapter's selection events,
 * subscribed in onCreate, decide the next screen.
 */
package dk.rallara.Fragments.Support

import adapters.PagesAdapter

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import dk.rallara.Fragments.BaseFragment
import dk.rallara.R

import java.util.Locale

import models.Page

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONArray
import org.json.JSONObject

import unnamed.getJSONArrayOrEmpty
import unnamed.iterator

import utilities.JsonRequest

class SupportFragment : BaseFragment()
{
    /**
     * The page is null for the root list. It also decides whether the back button is hidden and
     * whether the toolbar title is set.
     */
    var page: Page? = null
    /**
     * The adapter is created with the fragment, not with the view, so its pages survive when the
     * view is recreated.
     */
    val adapter = PagesAdapter(ArrayList())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        page = arguments?.getSerializable("page") as? Page
        adapter.onPageSelected.subscribe {
            // The order of the checks matters. A page tagged "feedback" or starting with "videos"
            // wins even if it has a URL or children, and a page with both a URL and children opens
            // the URL.
            when {
                it.tag == "feedback" -> goToContactForm(it)
                it.tag.startsWith("videos") -> goToVideosFragment(it)
                it.pageUrl.isNotEmpty() -> startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(it.pageUrl)
                    )
                )
                it.pages.isNotEmpty() -> goToChildPageFragment(it)
                else -> goToSupportPageFragment(it)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_support, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(R.id.listView).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.listView).layoutManager = LinearLayoutManager(context)

        // The list is filled only while the adapter is empty, so returning from the back stack
        // reuses the loaded pages instead of fetching them again.
        if(!adapter.mPages.any()){
            val p = page
            if(p == null)
                getPagesAndReload()
            else{
                adapter.mPages = p.pages
                adapter.notifyDataSetChanged()
            }
        }

        if (page == null)
            requireView().findViewById<Button>(R.id.btnBackBtn).visibility = View.GONE
        else
            requireView().findViewById<TextView>(R.id.toolbarTitle).text = page!!.title

    }

    private fun goToSupportPageFragment(
        page: Page
    ) {
        val supportPageFragment = SupportPageFragment()
        val args = Bundle()
        args.putSerializable("page", page)
        supportPageFragment.arguments = args

        this.goToFragment(supportPageFragment, "supportPageFragment")
    }

    private fun goToChildPageFragment(
        page: Page
    ) {
        val supportFragment = SupportFragment()
        val args = Bundle()
        args.putSerializable("page", page)
        supportFragment.arguments = args

        // Adding the page id to the tag gives each nested level its own tag, for example
        // "supportFragment7".
        this.goToFragment(supportFragment, "supportFragment" + page.id)
    }

    private fun getPagesAndReload() {
        showLoader()
        doAsync {
            val json =
                JsonRequest(context, "GetSupportPages")
                    .Post(JSONObject().put("language", Locale.getDefault().toString().subSequence(0,2)))


            // A failed request (null) or a reply without pages gives an empty list.
            val pages = (json?.getJSONArrayOrEmpty("pages") ?: JSONArray())
                .iterator()
                .asSequence()
                .map { Page(it) }
                .toMutableList()

            uiThread {
                // Changed on the main thread, where the RecyclerView reads the list.
                adapter.mPages = pages
                adapter.notifyDataSetChanged()
                hideLoader()
            }
        }
    }

    private fun goToVideosFragment(
        page: Page
    ) {
        val videosFragment = VideosFragment()
        val args = Bundle()
        args.putSerializable("page", page)
        videosFragment.arguments = args

        this.goToFragment(videosFragment, "videosFragment")
    }

    private fun goToContactForm(
        page: Page
    ) {
        val contactFormFragment = ContactFormFragment()
        val args = Bundle()
        args.putSerializable("page", page)
        contactFormFragment.arguments = args

        this.goToFragment(contactFormFragment, "contactFormFragment")
    }
}
