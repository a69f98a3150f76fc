package com.altavel.sift

import android.app.Application
import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException
import kotlin.math.hypot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/// Everything the screens share: settings, the areas/tasks fetched from the
/// server, the current card being swiped, the image cache and the HTTP calls.
class Store(app: Application) : AndroidViewModel(app) {

    private val prefs = app.getSharedPreferences("sift", Context.MODE_PRIVATE)

    var server by mutableStateOf(prefs.getString("sift.server", null) ?: DEFAULT_SERVER)
        private set
    var reviewer by mutableStateOf(prefs.getString("sift.reviewer", null)?.trim().orEmpty())
        private set
    var area by mutableStateOf(prefs.getString("sift.area", null) ?: "")
        private set
    var task by mutableStateOf(prefs.getString("sift.task", null) ?: "")
        private set

    // -- areas & tasks, as the server reports them ------------------------------------------------

    var areas by mutableStateOf<List<AreaInfo>>(emptyList())
    var tasks by mutableStateOf<List<TaskInfo>>(emptyList())
    /** True while the last attempt to reach the server failed. */
    var offline by mutableStateOf(false)
    /** True while the area list is being loaded. */
    var connecting by mutableStateOf(true)
    var error by mutableStateOf("")

    // -- the card in front of the reviewer --------------------------------------------------------

    var card by mutableStateOf<Card?>(null)
    var image by mutableStateOf<Img?>(null)
    var mask by mutableStateOf<Img?>(null)
    /** Nothing left to review in the selected task. */
    var done by mutableStateOf(false)
    var progress by mutableStateOf(Progress(0, 0, 0))
    /** A swipe is being sent. Taps are ignored until it finishes. */
    var busy by mutableStateOf(false)
    private var shownAt = System.currentTimeMillis()

    /** In-progress box or point correction. */
    var edit by mutableStateOf<EditState?>(null)

    /** The sheet currently open over the assessment screen. */
    var sheet by mutableStateOf<Sheet?>(null)

    /** True while the reviewer asked to be shown cards for the current task. */
    var labeling by mutableStateOf(false)

    var videoMode by mutableStateOf(false)
    val video = VideoStore(this, app, viewModelScope)

    // -- content the server hosts -----------------------------------------------------------------

    var instructions by mutableStateOf("")
    var stats by mutableStateOf<List<TaskStats>>(emptyList())
    var helpTab by mutableStateOf(0)
    /** Reference examples per task, keyed "area/task". */
    val examples = mutableStateMapOf<String, List<Example>>()
    /** A transient message (nothing to undo, export failed…). */
    var message by mutableStateOf<String?>(null)

    // -- the Orion back-end -----------------------------------------------------------------------

    var orionOn by mutableStateOf(false)
    var orionPaper by mutableStateOf("")
    var orionReturn by mutableStateOf<String?>(null)
    /** Orion cards for the session. */
    val orionCards = mutableStateMapOf<String, OrionCard>()
    /** Image of the Orion card on screen. */
    var orionImage by mutableStateOf<Img?>(null)
    var orionQueue by mutableStateOf<List<String>>(emptyList())
    var orionIndex by mutableStateOf(0)
    var orionStarted by mutableStateOf(false)
    var orionFinished by mutableStateOf(false)
    var orionLoading by mutableStateOf(false)
    var orionFactors by mutableStateOf(
        prefs.getString("sift.orion.factors", null)?.split(",")
            ?.filter { it in Orion.CODES }?.toSet() ?: Orion.CODES.toSet())
        private set
    var orionShownAt = System.currentTimeMillis()
    /** The factor picked while no Orion session is running. */
    var orionPick by mutableStateOf<String?>(null)

    private val imageCache = ImageCache()

    // -- settings ---------------------------------------------------------------------------------

    fun updateServer(v: String) {
        if (v != server) { areas = emptyList(); tasks = emptyList(); offline = false; error = "" }
        server = v
        prefs.edit().putString("sift.server", v).apply()
    }
    fun updateReviewer(v: String) { reviewer = v; prefs.edit().putString("sift.reviewer", v).apply() }
    fun updateArea(v: String) { area = v; prefs.edit().putString("sift.area", v).apply() }
    fun updateTask(v: String) { task = v; prefs.edit().putString("sift.task", v).apply() }

    /** The task the reviewer picked, if it is still listed. */
    val taskInfo: TaskInfo? get() = tasks.firstOrNull { it.task == task }
    /** Classes offered for the selected task. */
    val classes: List<String> get() = taskInfo?.classes ?: emptyList()
    val who: String get() = reviewer.trim()

    fun examplesFor(t: String): List<Example> = examples["$area/$t"] ?: emptyList()

    // -- Orion factors and swipe scope ------------------------------------------------------------

    /** The area whose swipe settings are read and written. */
    val swArea get() = if (orionOn) "orion" else area
    /** The task whose swipe settings are read and written: in Orion the current factor's task. */
    val swTask get() = if (orionOn) orionTask else task

    /** The factor currently being voted, or null when no session is running or the set is done. */
    val orionCurrent: String? get() =
        if (orionStarted && orionIndex < orionQueue.size) orionQueue[orionIndex] else null

    /** The one task being swiped right now while in Orion mode. */
    val orionTask: String get() = Orion.task(orionCurrent ?: orionPick ?: orionQueue.firstOrNull() ?: Orion.CODES.first())

    fun toggleOrionFactor(f: String) {
        orionFactors = if (f in orionFactors) orionFactors - f else orionFactors + f
        prefs.edit().putString("sift.orion.factors",
            Orion.CODES.filter { it in orionFactors }.joinToString(",")).apply()
    }

    /** A coroutine on the store's scope. */
    fun launchIO(block: suspend () -> Unit): Job = viewModelScope.launch { block() }

    // -- swipe directions -------------------------------------------------------------------------

    /** The actions a swipe direction can be set to. */
    fun swipeOptions(): List<String> {
        if (swArea == "orion") return Orion.OPTIONS
        var list = listOf("correct", "wrong", "unsure", "skip")
        val info = taskInfo ?: return list
        if (info.kind == "class") list = list + info.classes.map { "label:$it" }
        return list
    }

    private fun swipeKey(dir: String, a: String = swArea, t: String = swTask) = "sift.swipe.$a/$t.$dir"

    /** The action a swipe direction records. */
    fun actionFor(dir: String): String {
        swipeVersion  // read so a changed setting is picked up
        if (dir == "down") return "skip"  // down is always skip; never stored
        val stored = prefs.getString(swipeKey(dir), null)
        if (stored != null && stored in swipeOptions()) return stored
        val defaults = if (swArea == "orion") Orion.SWIPE_DEFAULTS else SWIPE_DEFAULTS  // defaults differ
        return defaults[dir] ?: "skip"
    }

    fun setAction(dir: String, action: String) {
        prefs.edit().putString(swipeKey(dir), action).apply()
        swipeVersion++  // so actionFor is read again
    }

    fun resetActions() {
        val edit = prefs.edit()
        for (dir in listOf("right", "left", "")) edit.remove(swipeKey(dir))
        edit.apply()
        swipeVersion++  // re-resolve the table
    }

    // Bumped whenever a stored swipe direction changes, so actionFor is read again.
    var swipeVersion by mutableStateOf(0)
        private set

    fun actionTitle(a: String) = if (a.startsWith("label:")) a.removePrefix("label:")
        else a.replaceFirstChar { it.uppercase() }

    /** The colour a swipe direction is drawn in. */
    fun actionColor(a: String): Color {
        if (!a.startsWith("label:")) return Pal.verdict(a)
        val name = a.removePrefix("label:")
        val i = classes.indexOf(name)
        return Pal.classes[(if (i >= 0) i else name.codePoints().toArray().sum()) % Pal.classes.size]
    }

    // -- networking -------------------------------------------------------------------------------

    /** `server` + `path` + query, with spaces in the query encoded as %20. */
    fun url(path: String, q: Map<String, String> = emptyMap()): String {
        val base = server.trim() + Uri.encode(path, "/")
        if (q.isEmpty()) return base
        val query = q.toSortedMap().entries.joinToString("&") { (k, v) ->
            "${URLEncoder.encode(k, "UTF-8")}=${URLEncoder.encode(v, "UTF-8").replace("+", "%20")}"
        }
        return "$base?$query"
    }

    /** Runs one request off the main thread and returns the reply's bytes. */
    private suspend fun fetch(u: String, method: String = "GET", body: String? = null): ByteArray =
        withContext(Dispatchers.IO) {
            val conn = URL(u).openConnection() as HttpURLConnection
            try {
                conn.requestMethod = method
                if (body != null) {
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json")
                    conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                }
                conn.inputStream.use { it.readBytes() }
            } finally {
                conn.disconnect()
            }
        }

    /**
     * Checks for a Sift server at [base] with a GET /api/health. Returns either a short success
     * summary ("N items, M reviews") or the failure reason.
     */
    suspend fun testServer(base: String): String = try {
        val body = fetch(base.trim() + "/api/health")
        val response = JV.parse(body.toString(Charsets.UTF_8))
        if (response[""]?.bool == true) {
            val items = response["items"]?.int ?: 0
            val reviews = response["reviews"]?.int ?: 0
            "Connected: $items items, $reviews reviews"
        } else {
            "Reached server, unexpected reply"
        }
    } catch (e: Exception) {
        "Failed: ${e.message ?: e.javaClass.simpleName}"
    }

    suspend fun get(path: String, q: Map<String, String> = emptyMap()): JV =
        JV.parse(fetch(url(path, q)).toString(Charsets.UTF_8))

    suspend fun post(path: String, body: JV): JV =
        JV.parse(fetch(url(path), "POST", body.json).toString(Charsets.UTF_8))

    suspend fun download(path: String, q: Map<String, String>): ByteArray =
        fetch(url(path, q))

    /** Fetches one server image and decodes it, null when it can't be fetched or decoded. */
    suspend fun loadImage(path: String): Img? {
        val u = if (path.startsWith("http")) path else url(path)
        imageCache.get(u)?.let { return it }
        val img = try {
            val bytes = fetch(u)
            withContext(Dispatchers.Default) { decodeImage(bytes) }
        } catch (_: Exception) {
            null
        } ?: return null
        imageCache.put(u, img)
        return img
    }

    // -- loading the work -------------------------------------------------------------------------

    /** Reads the area list on the store's scope. */
    fun loadAreas() = viewModelScope.launch { loadAreasNow() }

    /** Why a request failed, as a sentence. */
    fun reason(e: Exception): String = when (e) {
        is SocketTimeoutException -> "No answer from ${server.trim()}"
        is ConnectException -> "Connection refused or no route to ${server.trim()}"
        is UnknownHostException -> "Unknown host in ${server.trim()}"
        is MalformedURLException, is IllegalArgumentException -> "Not a valid server address: ${server.trim()}"
        else -> e.message ?: e.javaClass.simpleName
    }

    /** Takes the address at face value, adds a scheme if missing, and reconnects. */
    fun retry(address: String) {
        var address = address.trim()
        if (address.isEmpty()) address = DEFAULT_SERVER
        if (!address.startsWith("http://") && !address.startsWith("https://")) address = "http://$address"
        if (address != server) updateServer(address)
        loadAreas()
    }

    private suspend fun loadAreasNow() {
        connecting = true
        try {
            // Card counts come from each area's tasks.
            areas = (get("/api/areas")["areas"]?.arr ?: emptyList()).map { a ->
                AreaInfo(a["area"]?.str ?: "", a["tasks"]?.obj?.sumOf { it.second.int ?: 0 } ?: 0)
            }
            if (areas.none { it.area == "orion" }) areas = areas + AreaInfo("orion", 0)
            offline = false
            error = ""
            if (area.isNotEmpty()) loadTasksNow() else tasks = emptyList()
        } catch (e: Exception) {
            error = reason(e); offline = true
        } finally {
            connecting = false
        }
    }

    /** Leaves the chosen area for the area list. */
    fun goBack() { updateArea(""); updateTask(""); tasks = emptyList() }

    /** A session can start once a listed task of the chosen area is picked. */
    val canConfirm: Boolean get() = area.isNotEmpty() && taskInfo != null && !connecting

    val confirmLabel: String get() = when {
        area.isEmpty() -> "Choose an area"
        taskInfo == null -> "Choose a task"
        else -> "Start ${Titles.task(task)}"
    }

    /** Switches the active area and reloads its tasks. */
    fun selectArea(a: String) { updateArea(a); viewModelScope.launch { loadTasksNow() } }

    private suspend fun loadTasksNow() {
        val r = try {
            get("/api/tasks", mapOf("area" to area))
        } catch (e: Exception) {
            // The orion pseudo-area may have no tasks on the server; its factors are listed instead.
            if (area != "orion") { error = reason(e); offline = true; return }
            JV.Obj(emptyList())
        }
        tasks = (r["tasks"]?.arr ?: emptyList()).map { t ->
            TaskInfo(
                t["task"]?.str ?: "",
                t["items"]?.int ?: 0,
                t["kind"]?.str ?: "class",
                (t["classes"]?.arr ?: emptyList()).map { it.text },
            )
        }
        if (area == "orion" && tasks.isEmpty())
            tasks = Orion.CODES.map { TaskInfo(Orion.task(it), 0, "value", emptyList()) }
        if (tasks.none { it.task == task }) updateTask("")
        loadExamples()
    }

    private suspend fun loadExamples() {
        val a = area
        tasks.map { t ->
            viewModelScope.async {
                val e = try { get("/static/examples/$a/${t.task}.json") } catch (_: Exception) { null }
                val kind = e?.get("kind")?.str
                t.task to (e?.get("examples")?.arr ?: emptyList()).mapIndexed { i, ex -> Example(ex, kind, t.task, i) }
            }
        }.awaitAll().forEach { (t, list) ->
            val key = "$a/$t"
            if (list.isEmpty()) examples.remove(key) else examples[key] = list
        }
    }

    /** Asks the server to rescan, then reloads the areas whether or not that worked. */
    fun rescan() = viewModelScope.launch {
        try {
            post("/api/rescan", JV.Obj(emptyList()))
        } catch (_: Exception) {
        }
        loadAreasNow()
    }

    /** Selects the task and opens its practice sheet. */
    fun openPractice(t: String) { updateTask(t); sheet = Sheet.Practice }

    // -- labeling ---------------------------------------------------------------------------------

    /** Starts labelling the selected task: loads its instructions and the first card. */
    fun start() {
        if (area.isEmpty() || task.isEmpty()) return
        card = null
        image = null
        mask = null
        done = false
        edit = null
        labeling = true
        instructions = ""
        viewModelScope.launch { openInstructions(false) }
        viewModelScope.launch { next() }
    }

    fun stop() {
        labeling = false
        edit = null
    }

    /** Brings the next card; the server answers with either a card or `done`. */
    suspend fun next() {
        val r = try {
            get("/api/next", mapOf("area" to area, "task" to task, "reviewer" to who))
        } catch (e: Exception) {
            error = reason(e); offline = true; return
        }
        offline = false
        setProgress(r["progress"])
        if (r["done"]?.bool == true) {
            card = null
            image = null
            mask = null
            done = true
            return
        }
        render(Card.from(r))
    }

    fun retryNext() = viewModelScope.launch {
        if (busy) return@launch
        offline = false
        next()
    }

    private fun setProgress(p: JV?) {
        if (p == null) return
        progress = Progress(p["total"]?.int ?: 0, p["reviewed"]?.int ?: 0, p["mine"]?.int ?: 0)
    }

    /** Loads a card's image and mask and puts it on screen. */
    private suspend fun render(c: Card) {
        val img = loadImage(c.imageURL)
        val m = c.maskURL?.let { loadImage(it) }
        // Cards without a size take the image's.
        val shown = if ((c.width == null || c.height == null) && img != null) c.copy(width = img.w.toDouble(), height = img.h.toDouble()) else c
        edit = null
        done = false
        image = img
        mask = m
        card = shown
        shownAt = System.currentTimeMillis()
    }

    // -- swiping ----------------------------------------------------------------------------------

    /** Records the action a gesture stands for and brings the next card. */
    fun act(v: String) = viewModelScope.launch {
        val c = card ?: return@launch
        if (busy || edit != null) return@launch
        if (v.startsWith("label:")) {
            val name = v.removePrefix("label:")
            // Confirming the class the model already proposed is a plain correct.
            if (c.proposed.text == name) submitNow("correct", null)
            else submitNow("wrong", JV.Str(name))
            return@launch
        }
        if (v == "wrong") { correction(); return@launch }
        submitNow(v, null)
    }

    /** Sends a verdict, with [corrected] shapes or class when given. */
    fun submit(v: String, corrected: JV?) = viewModelScope.launch { submitNow(v, corrected) }

    private suspend fun submitNow(v: String, corrected: JV?) {
        val c = card ?: return
        busy = true
        try {
            val fields = mutableListOf<Pair<String, JV>>(
                "reviewer" to JV.Str(who),
                "uid" to JV.Str(c.uid),
                "verdict" to JV.Str(v),
                "proposed" to c.proposed,
                "proposed_by" to JV.Str(c.proposedBy),
                "" to JV.number(System.currentTimeMillis() - shownAt),
            )
            if (corrected != null) fields.add("corrected" to corrected)
            // Orion swipes also carry the area, task, item id, client and score.
            if (c.area == "orion" || area == "orion") {
                fields.add("area" to JV.Str("orion"))
                fields.add("task" to JV.Str(task))
                fields.add("" to JV.Str(c.id))
                fields.add("client" to JV.Str("sift"))
                fields.add("score" to (c.score?.let { JV.number(it) } ?: JV.Null))
            }
            post("/api/swipe", JV.Obj(fields))
            next()
        } catch (e: Exception) {
            error = reason(e)
            offline = true
            message = "Not saved: $error"
        } finally {
            busy = false
        }
    }

    /** Puts the previous card back and rewinds to it. */
    fun undo() = viewModelScope.launch {
        if (busy) return@launch
        if (sheet == Sheet.Correction) sheet = null
        edit = null
        val r = try {
            post("/api/undo", JV.obj(
                "reviewer" to JV.Str(who), "area" to JV.Str(area), "task" to JV.Str(task),
            ))
        } catch (e: Exception) {
            message = "Undo failed: ${reason(e)}"; return@launch
        }
        val back = r["card"]
        if (r[""]?.bool == true && back != null && !back.isNull()) {
            render(Card.from(back).copy(proposedBy = "undo"))
        } else {
            message = "Nothing to undo"; return@launch
        }
        // A swipe just came off the progress count; pull a fresh /api/next so the header shows
        // the right remaining number.
        try {
            val next = get("/api/next", mapOf("area" to area, "task" to task, "reviewer" to who))
            setProgress(next["progress"])
        } catch (_: Exception) {}
    }

    private fun correction() {
        val c = card ?: return
        if (c.kind == "boxes" || c.kind == "points") { startEdit(); return }
        sheet = Sheet.Correction  // class
    }

    // -- box & point editing, held in pixel coordinates of the displayed card ---------------------

    /** Scale factors for proposed shapes: the image size when every coordinate in the first four
     *  columns is at most 1 (unit-normalised), else 1 to 1. */
    fun norm(arr: List<JV>, w: Double, h: Double): Pair<Double, Double> {
        val all = arr.flatMap { row -> (row.arr ?: emptyList()).take(4).mapNotNull { it.num } }
        val unit = all.isNotEmpty() && (all.maxOrNull() ?: 2.0) <= 1.0
        return if (unit) w to h else 1.0 to 1.0
    }

    private fun startEdit() {
        val c = card ?: return
        var e = EditState(cls = classes.firstOrNull() ?: "")
        if (c.kind == "boxes") {
            // Boxes are x, y, w, h: x and w scale by the width, y and h by the height.
            val arr = c.proposed["boxes"]?.arr ?: emptyList()
            val (w, h) = norm(arr, c.width ?: 1.0, c.height ?: 1.0)
            e = e.copy(
                boxes = arr.map { row -> (row.arr ?: emptyList()).mapIndexed { k, v -> if (k < 4) JV.number((if (k % 2 == 0) w else h) * (v.num ?: 0.0)) else v } },
                sx = w, sy = h,
            )
        } else {
            val arr = c.proposed["points"]?.arr ?: emptyList()
            val (w, h) = norm(arr, c.width ?: 1.0, c.height ?: 1.0)
            e = e.copy(
                points = arr.map { row -> (row.arr ?: emptyList()).mapIndexed { k, v -> if (k < 2) JV.number((if (k == 0) w else h) * (v.num ?: 0.0)) else v } },
                sx = w, sy = h,
            )
        }
        edit = e
    }

    /** Adds a drawn box with the selected class. */
    fun addBox(r: Rect) {
        val e = edit ?: return
        val row = mutableListOf<JV>(JV.number(r.left), JV.number(r.top), JV.number(r.width), JV.number(r.height))
        if (classes.isNotEmpty()) {
            // Keep the proposal's encoding: a numeric class stays numeric when the existing labels are integral.
            val existing = card?.proposed?.get("boxes")?.arr?.firstOrNull()?.arr?.getOrNull(4)
            val n = e.cls.toDoubleOrNull()
            row.add(if (n != null && e.cls.isNotEmpty() && existing != null && existing.isIntegral()) JV.number(n) else JV.Str(e.cls))
        }
        edit = e.copy(boxes = e.boxes + listOf(row), corner = null, drag = null)
    }

    /** First corner, second corner, add or remove a point, or remove the smallest box under the finger. */
    fun editTap(p: Offset) {
        val e = edit ?: return
        val c = card ?: return
        val near = maxOf(c.width ?: 1.0, c.height ?: 1.0) / 40
        val px = p.x.toDouble()
        val py = p.y.toDouble()
        if (c.kind == "points") {
            val idx = e.points.indexOfFirst { pt ->
                val x = pt[0].num ?: 0.0; val y = pt[1].num ?: 0.0
                hypot(x - px, y - py) < near
            }
            edit = if (idx >= 0) e.copy(points = e.points.filterIndexed { i, _ -> i != idx })
                   else e.copy(points = e.points + listOf(listOf(JV.number(p.x), JV.number(p.y))))
            return
        }
        val corner = e.corner
        if (corner != null) {
            edit = e.copy(corner = null)
            addBox(Rect(minOf(corner.x, p.x), minOf(corner.y, p.y), maxOf(corner.x, p.x), maxOf(corner.y, p.y)))
        } else {
            // No corner pending: tap-inside deletes the smallest containing box.
            var bestIdx = -1; var bestArea = Double.POSITIVE_INFINITY
            e.boxes.forEachIndexed { i, b ->
                val x = b[0].num ?: 0.0; val y = b[1].num ?: 0.0
                val w = b[2].num ?: 0.0; val h = b[3].num ?: 0.0
                if (px in x..(x + w) && py in y..(y + h)) {
                    val a = w * h
                    if (a < bestArea) { bestArea = a; bestIdx = i }
                }
            }
            edit = if (bestIdx >= 0) e.copy(boxes = e.boxes.filterIndexed { i, _ -> i != bestIdx })
                   else e.copy(corner = p)
        }
    }

    /** Replaces only the active rectangle; existing boxes stay visible beneath it. */
    fun setEditDrag(r: Rect?) {
        val e = edit ?: return
        edit = e.copy(corner = if (r == null) e.corner else null, drag = r)
    }

    fun setEditClass(v: String) { edit = edit?.copy(cls = v) }
    fun cancelEdit() { edit = null }

    /** Stores the edited shapes converted from pixels to the scale each shape kind uses. */
    fun saveEdit() {
        val e = edit ?: return
        val c = card ?: return
        val corrected = if (c.kind == "boxes") {
            val boxes = e.boxes.map { b -> JV.Arr(b.mapIndexed { i, v ->
                if (i < 4) JV.number(rnd((v.num ?: 0.0) / (if (i % 2 == 0) e.sx else e.sy))) else v
            }) }
            JV.obj("boxes" to JV.Arr(boxes))
        } else {
            val points = e.points.map { p -> JV.Arr(p.mapIndexed { i, v ->
                if (i < 2) JV.number(rnd((v.num ?: 0.0) / (if (i == 0) e.sx else e.sy))) else v
            }) }
            JV.obj("points" to JV.Arr(points))
        }
        edit = null
        submit("wrong", corrected)
    }

    /** Rounds to two decimals. */
    private fun rnd(v: Double): Double = Math.round(v * 100) / 100.0

    // -- sheets & overlays ------------------------------------------------------------------------

    /** Closes the sheet and, while labelling with no card shown, fetches the next one. */
    fun closeSheet() { sheet = null; if (labeling && card == null && !done && !busy) viewModelScope.launch { next() } }

    /** Loads this task's `markdown` and optionally presents it. */
    suspend fun openInstructions(present: Boolean = true) {
        instructions = if (area.isEmpty()) "" else try {
            get("/api/instructions", mapOf("area" to area, "task" to task))["markdown"]?.str ?: ""
        } catch (_: Exception) {
            ""
        }
        if (present) sheet = Sheet.Instructions
    }

    /** Opens the instructions sheet at [tab]. */
    fun showInstructions(tab: Int = 0) = viewModelScope.launch { helpTab = tab; openInstructions() }

    /** The per-task agreement report for the area. */
    fun openStats() = viewModelScope.launch {
        if (area.isEmpty()) return@launch
        val s = try {
            get("/api/stats", mapOf("area" to area))
        } catch (e: Exception) {
            error = reason(e); offline = true
            message = "Sift server not reachable"
            return@launch
        }
        stats = (s["tasks"]?.arr ?: emptyList()).map { t ->
            TaskStats(
                t["task"]?.str ?: "",
                t["total"]?.int ?: 0,
                t["reviewed"]?.int ?: 0,
                t["agreed"]?.int ?: 0,
                t["disputed"]?.int ?: 0,
                t["remaining"]?.int ?: 0,
                t["reviewers"]?.obj?.map { (who, row) ->
                    who to listOf("swipes", "correct", "wrong", "unsure", "skip", "median_ms")
                        .associateWith { row[it]?.int }
                } ?: emptyList(),
            )
        }
        sheet = Sheet.Stats
    }

    /** Downloads an export and writes it to the file the reviewer picked. */
    fun exportTo(uri: Uri, path: String, t: String) = viewModelScope.launch {
        val bytes = try {
            download(path, mapOf("area" to area, "task" to t))
        } catch (e: Exception) {
            message = "Export failed"; return@launch
        }
        try {
            withContext(Dispatchers.IO) {
                getApplication<Application>().contentResolver.openOutputStream(uri)?.use { it.write(bytes) }
            }
            val rows = String(bytes, Charsets.UTF_8).count { it == '\n' }
            message = "Exported $rows rows"
        } catch (_: Exception) {
            message = "Export failed"
        }
    }

    companion object {
        const val DEFAULT_SERVER = "http://192.168.206.8:8740"

        /// What each swipe means until the reviewer reassigns it.
        val SWIPE_DEFAULTS = mapOf("right" to "correct", "left" to "wrong", "" to "unsure", "down" to "skip")

        /// Longest decoded image side.
        private const val MAX_SIDE = 2048

        /** Decodes image bytes, halving the size until the longest side fits MAX_SIDE. */
        fun decodeImage(bytes: ByteArray): Img? {
            val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, o)
            var sample = 1
            while (maxOf(o.outWidth, o.outHeight) / sample > MAX_SIDE) sample *= 2
            val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size,
                BitmapFactory.Options().apply { inSampleSize = sample }) ?: return null
            return Img(bmp.asImageBitmap(), bmp.width, bmp.height)
        }
    }
}
