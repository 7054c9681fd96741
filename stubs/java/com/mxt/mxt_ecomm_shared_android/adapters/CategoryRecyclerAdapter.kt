// Stand-in for the app maker's shared library (com.mxt.mxt_ecomm_shared_android, not available): a RecyclerView
// adapter over named sections of items, each with its own layouts and binders.
package com.mxt.mxt_ecomm_shared_android.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * Lists its visible sections in the order added: a section's header (when it has a header layout),
 * then its items, or its placeholder when it has no items. A section set to hide when empty is left
 * out, header and all, while it has no items. The list is rebuilt by [reload] (or [refresh]).
 */
open class CategoryRecyclerAdapter : RecyclerView.Adapter<CategoryRecyclerAdapter.ViewHolder>() {

    open class CategoryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun findView(id: Int): View? = itemView.findViewById(id)
    }

    class ViewHolder(view: View) : CategoryViewHolder(view)

    open class Section(val id: String) {
        interface Binder {
            fun bind(viewHolder: ViewHolder, o: Any?, position: Int)
        }

        internal var header = 0
        internal var headerData: Any? = null
        internal var headerBinder: Binder? = null
        internal var itemLayout = 0
        internal var itemBinder: Binder? = null
        internal var placeholder = 0
        internal var hideEmpty = false
        internal var visible = true
        internal var items: List<Any?> = emptyList()

        fun setHeaderLayout(layout: Int) { header = layout }
        fun setHeaderItem(item: Any?) { headerData = item }
        fun setHeaderBinder(binder: Binder) { headerBinder = binder }
        fun setItemLayout(layout: Int) { itemLayout = layout }
        fun setItemBinder(binder: Binder) { itemBinder = binder }
        fun setPlaceholderLayout(layout: Int) { placeholder = layout }
        fun setHideWhenEmpty(hide: Boolean) { hideEmpty = hide }
        fun setItems(items: List<Any?>) { this.items = items }
    }

    /** A section without header, under the names the debug screens use. */
    class Category(name: String) : Section(name) {
        interface Binder {
            fun bind(holder: CategoryViewHolder, data: Any?, position: Int)
        }

        fun setLayoutId(layout: Int) = setItemLayout(layout)

        fun setBinder(binder: Binder) = setItemBinder(object : Section.Binder {
            override fun bind(viewHolder: ViewHolder, o: Any?, position: Int) = binder.bind(viewHolder, o, position)
        })
    }

    private class Row(val layout: Int, val binder: Section.Binder?, val data: Any?, val position: Int)

    private val sections = mutableListOf<Section>()
    private var rows = emptyList<Row>()

    fun addSection(section: Section) { sections += section }
    fun getSection(id: String): Section? = sections.firstOrNull { it.id == id }
    fun setSectionVisible(id: String, visible: Boolean) { getSection(id)?.visible = visible }
    fun addCategory(category: Category) = addSection(category)
    fun getCategory(name: String): Category? = getSection(name) as? Category

    open fun reload() {
        rows = sections.filter { it.visible && !(it.hideEmpty && it.items.isEmpty()) }.flatMap { s ->
            val header = if (s.header != 0) listOf(Row(s.header, s.headerBinder, s.headerData, 0)) else emptyList()
            header + if (s.items.isEmpty() && s.placeholder != 0) listOf(Row(s.placeholder, null, null, 0))
            else s.items.mapIndexed { i, item -> Row(s.itemLayout, s.itemBinder, item, i) }
        }
        notifyDataSetChanged()
    }

    open fun refresh() = reload()

    override fun getItemCount() = rows.size
    override fun getItemViewType(position: Int) = rows[position].layout

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        rows[position].let { it.binder?.bind(holder, it.data, it.position) }
    }
}
