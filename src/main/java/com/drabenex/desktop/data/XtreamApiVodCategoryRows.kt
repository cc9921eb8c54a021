/*
 * Exposes api.categoryRows as a function mapping raw row maps to Category lists.
 */
package com.drabenex.desktop.data

private class XtreamApiVodCategoryRows(private val api:XtreamApi) : (List<Map<String,String>>) -> List<Category> {
    override fun invoke(rows: List<Map<String,String>>): List<Category> =api.categoryRows(rows)
}
