/*
 * Fills the main list: position 0 is always the header, followed either by the catalogue's theme
 * cells or, after error(), by a single error row. success() and error() each replace the whole
 * state and call notifyDataSetChanged, so every row is redrawn. View types 0, 1 and 2 index
 * straight into the layout array in onCreateViewHolder, so the two methods must agree on that
 * order. The header is fully wired when it is created. Only theme cells are bound per position,
 * and all clicks are handed to the repository.
 */
package com.ixvoro.theme.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixvoro.theme.AppRepository
import com.ixvoro.theme.R
import com.ixvoro.theme.model.App

/** The header (view type 0), then a cell a theme (view type 2) or the error row (view type 1). */
class MainAdapter(private val repository: AppRepository) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var themes: List<App> = emptyList()
    private var failed = false

    fun success(themes: List<App>) {
        this.themes = themes
        failed = false
        notifyDataSetChanged()
    }

    fun error() {
        themes = emptyList()
        failed = true
        notifyDataSetChanged()
    }

    /**
     * For example, 5 themes give 6 items and a failed load gives 2. An empty successful catalogue
     * gives 1, the header alone.
     */
    override fun getItemCount() = 1 + if (failed) 1 else themes.size

    override fun getItemViewType(position: Int) = if (position == 0) 0 else if (failed) 1 else 2

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Type 1 picks item_error and type 2 picks item_app, so reordering this array changes
        // which layout each type gets.
        val layout = arrayOf(R.layout.header, R.layout.item_error, R.layout.item_app)[viewType]
        val v = inflater.inflate(layout, parent, false)
        if (viewType == 0) {
            val small = v.findViewById<ViewGroup>(R.id.small_previews)
            // The preview's index i is passed to fromSmall, so clicking the third thumbnail hands
            // over 2.
            AppRepository.previews.forEachIndexed { i, name ->
                val image = inflater.inflate(R.layout.preview_small, small, false) as ImageView
                image.setImageDrawable(asset(repository, name))
                image.setOnClickListener { repository.fromSmall(i) }
                small.addView(image)
            }
            v.findViewById<View>(R.id.btn_apply).setOnClickListener { repository.applyTheme() }
            v.findViewById<View>(R.id.btn_share).setOnClickListener { repository.share() }
            v.findViewById<View>(R.id.btn_rate).setOnClickListener { repository.rate() }
            v.findViewById<View>(R.id.btn_info).setOnClickListener { repository.info() }
        }
        return object : RecyclerView.ViewHolder(v) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The header and the error row need no per-position data, so only theme cells are bound.
        if (holder.itemViewType != 2) return
        // Subtracting 1 skips the header, so position 1 shows themes[0].
        val app = themes[position - 1]
        (holder.itemView as TextView).text = app.name
        // The listener is set again on every bind, so a recycled cell opens the theme it now shows
        // and not an earlier one.
        holder.itemView.setOnClickListener { repository.open(app) }
    }
}
