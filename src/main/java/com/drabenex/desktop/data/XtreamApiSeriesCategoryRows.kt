/*
 * Adapts api.categoryRows into a function from raw row maps to Category lists.
 */
package com.drabenex.desktop.data

private class XtreamApiSeriesCategoryRows(private val api:XtreamApi) : (List<Map<String,String>>) -> List<Category> {
    override fun invoke(rows: List<Map<String,String>>): List<Category> =api.categoryRows(rows)
}
