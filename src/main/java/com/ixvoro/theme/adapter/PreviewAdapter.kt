/*
 * Decodes one asset per page each time a page is bound, and keeps no other state, so a recycled
 * holder just gets a new drawable. asset() is shared with MainAdapter's header thumbnails.
 */
package com.ixvoro.theme.adapter

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.ixvoro.theme.AppRepository
import com.ixvoro.theme.R

/** The full-size preview pager: one page a picture, read from the assets named in [names]. */
class PreviewAdapter(private val repository: AppRepository, private val names: List<String>) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun getItemCount() = names.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.page, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder.itemView as ImageView).setImageDrawable(asset(repository, names[position]))
    }
}

/**
 * The stream is closed after decoding. A name missing from the assets makes open throw
 * IOException, and undecodable data gives null.
 */
internal fun asset(repository: AppRepository, name: String): Drawable? =
        repository.activity.assets.open(name).use { Drawable.createFromStream(it, name) }
