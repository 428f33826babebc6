/*
 * Lists Page titles in a RecyclerView and emits the tapped Page on onPageSelected. Each bind
 * replaces the row's click listener so it captures the Page currently at that position. Edits to
 * mPages appear only after the caller notifies the adapter.
 */
package adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import dk.rallara.R
import models.Page
import rx.subjects.PublishSubject
import viewholders.PageViewHolder

class PagesAdapter(var mPages: MutableList<Page>) : RecyclerView.Adapter<PageViewHolder>() {

    var onPageSelected = PublishSubject.create<Page>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_support, parent, false)
        return PageViewHolder(view)
    }

    override fun onBindViewHolder(holder: PageViewHolder, position: Int) {
        val page = mPages[position]

        holder.txtTitle.text = page.title
        holder.container.setOnClickListener {
            onPageSelected.onNext(page)
        }
    }

    override fun getItemCount(): Int {
        return mPages.size
    }

    override fun getItemViewType(position: Int): Int {
        return 1
    }

    override fun getItemId(position: Int): Long {
        // Ids are positions, so they shift whenever pages are inserted or removed.
        return position.toLong()
    }
}
