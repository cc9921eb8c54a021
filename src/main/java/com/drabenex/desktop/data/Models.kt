/*
 * Parses category and sort strings, counts items per category, reorders lists by a saved order,
 * resolves channel numbers to indexes and pulls a trailing year out of a title.
 */
package com.drabenex.desktop.data

/** حوّل قائمة التصنيفات من نص مفصول بفواصل إلى قائمة (مع الأساس أولاً). */
fun categoryList(primary: String, all: String?): List<String> {
    // Brackets and quotes are trimmed from each piece, so "[\"a\", \"b\"]" gives a and b, and
    // literal "null" entries are dropped.
    val extra = all?.split(',')?.map { it.trim().trim('[',']','"') }
        ?.filter { it.isNotEmpty() && it != "null" } ?: emptyList()
    // The primary category goes first, and distinct removes any repeat of it among the extras.
    return if (primary.isEmpty()) extra else (listOf(primary) + extra).distinct()
}

/** "catId:order,catId:order" → map. */
fun sortMap(raw: String?): Map<String, Int> =
    raw?.split(',')?.mapNotNull { p ->
        val kv = p.split(':'); if (kv.size == 2) kv[0].trim() to (kv[1].trim().toIntOrNull() ?: return@mapNotNull null) else null
    }?.toMap() ?: emptyMap()

// ─── عدّادات التصنيفات ─────────
/** عدّادات مشتقة: __all__ (العناصر المعروضة)، __fav__ (المفضلة الصالحة)، __recent__ (المعروض فقط). */
fun <T : Categorized> categoryCounts(all: List<T>,id:(T)->String,fav:Set<String>,recent:List<String>,recentMax:Int,hidden:Set<String>,locked:Set<String>):Map<String,Int>{
    val m=HashMap<String,Int>();var shown=0;var favN=0;val shownIds=HashSet<String>()
    for(it in all){
        // Items in any locked category are skipped entirely, so they appear in no count.
        if(it.anyCategoryIn(locked))continue
        val iid=id(it);shownIds.add(iid);if(!it.allCategoriesIn(hidden))shown++;if(iid in fav)favN++
        m[it.categoryId]=(m[it.categoryId]?:0)+1
        for(c in it.categoryIds) if(c!=it.categoryId) m[c]=(m[c]?:0)+1   // شابك: يُعدّ في كل تصنيف
    }
    // Recent entries count only if their id belongs to an unlocked item, capped at recentMax: 12
    // matches with a max of 10 gives 10.
    m["__all__"]=shown;m["__fav__"]=favN;m["__recent__"]=recent.count{it in shownIds}.coerceAtMost(recentMax);return m
}

/** ترتيب العناصر باعتماد الترتيب المخصّص؛ غير المذكور يأتي في الآخر. */
fun <T> List<T>.inCustomOrder(order: List<String>, id: (T) -> String): List<T> {
    if (order.isEmpty()) return this
    val pos = order.withIndex().associate { (i, v) -> v to i }
    // Unlisted ids sort last, and the stable sort keeps their original order.
    return sortedBy { pos[id(it)] ?: Int.MAX_VALUE }
}

/** حلّ رقم القناة لمؤشّر: المطابقة بـ num أولاً، ثم الإزاحة كاحتياط. */
fun List<Channel>.indexOfNumber(number: Int): Int {
    val byNum = indexOfFirst { it.num == number }
    if (byNum >= 0) return byNum
    // With no num match, number 3 falls back to index 2.
    return if (number in 1..size) number - 1 else -1
}

// سنة من الاسم: تُستلّ فقط حين تكون في نهاية الاسم داخل أقواس أو بعد فاصل.
private val YEAR_IN_NAME = Regex("[(\\[\\s-]((?:19|20)\\d{2})[)\\]]?\\s*$")
/**
 * "Film (2010)" gives "2010".
 */
fun yearFromName(name: String): String? = YEAR_IN_NAME.find(name.trim())?.groupValues?.get(1)
