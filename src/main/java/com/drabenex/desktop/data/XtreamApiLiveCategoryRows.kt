/*
 * Wraps api.categoryRows as a function turning raw row maps into Category lists.
 */
package com.drabenex.desktop.data

private class XtreamApiLiveCategoryRows(private val api:XtreamApi) : (List<Map<String,String>>) -> List<Category> {
    override fun invoke(rows: List<Map<String,String>>): List<Category> =api.categoryRows(rows)
}
