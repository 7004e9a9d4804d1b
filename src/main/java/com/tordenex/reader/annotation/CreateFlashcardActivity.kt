/*
 * Lets a user create, edit or preview a two-sided flashcard, built on AnnotationActivity, whose
 * mode, annotation, changed flag, groups and save button it reads. onCreate inflates the layout
 * before the base setup so the keyboard listener can be attached. It then flips to the editing
 * page in create or edit mode and binds the text fields. Loaded annotation content is posted to
 * the UI thread, where sideA and sideB fill the editors and preview labels and become the saved
 * baseline. Saving either updates the annotation in place (edit) or hands the card's JSON back
 * through an Intent (create).
 */
package com.tordenex.reader.annotation

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.taldatra.customviews.CustomLayoutKeyboardListener
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation
import org.cambridge.he.spiral.R
import org.json.JSONException
import org.json.JSONObject

@Instrumented
class CreateFlashcardActivity : AnnotationActivity() {
    private var frontEditText: EditText? = null
    private var backEditText: EditText? = null
    private var frontPreviewText: TextView? = null
    private var backPreviewText: TextView? = null
    private var keyboardListener: CustomLayoutKeyboardListener? = null
    private var swapButton: ImageView? = null
    private var frontCounter: TextView? = null
    private var backCounter: TextView? = null
    /**
     * Last values loaded from or saved to the annotation; edits are judged against these to decide
     * whether anything changed.
     */
    private var savedFront: String = ""
    private var savedBack: String = ""
    /**
     * Stays empty unless the launching Intent carries a "selectedText" extra, in which case create
     * mode prefills the front with it.
     */
    private var selectedText: String = ""
    /**
     * Each change re-checks the save button and shows the raw, untrimmed length against the limit,
     * e.g. 12 typed characters show "12/180".
     */
    private val frontWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(txt: CharSequence, start: Int, before: Int, count: Int) {
            updateSaveButtonState()
            frontCounter?.text = txt.length.toString() + "/" + "180"
        }

        override fun afterTextChanged(s: Editable) {}
    }
    /**
     * Same as the front watcher, but for the back field and its counter.
     */
    private val backWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(txt: CharSequence, start: Int, before: Int, count: Int) {
            updateSaveButtonState()
            backCounter?.text = txt.length.toString() + "/" + "180"
        }

        override fun afterTextChanged(s: Editable) {}
    }

    /**
     * Registered only on tablets: shrinks both editors to 2 lines while the soft keyboard is up
     * and restores 8 lines when it hides.
     */
    private val keyboardCallback: CustomLayoutKeyboardListener.SoftKeyboardListener =
        object : CustomLayoutKeyboardListener.SoftKeyboardListener {
            override fun onKeyboardShown() {
                frontEditText?.setLines(2)
                backEditText?.setLines(2)
            }

            override fun onKeyboardHidden() {
                frontEditText?.setLines(8)
                backEditText?.setLines(8)
            }
        }

    /**
     * Both sides are trimmed of every character up to a space, so whitespace-only input counts as
     * empty. The button is disabled when either side is empty or both equal the saved text, unless
     * the inherited changed flag is set, which always enables it. E.g. savedFront "Cat" and typed
     * "Cat " trim to equal, so it stays disabled.
     */
    open fun updateSaveButtonState() {
        val front: String = frontEditText?.text.toString().trim { it <= ' ' }
        val back: String = backEditText?.text.toString().trim { it <= ' ' }
        if ((front == "" || back == "" || front == savedFront && back == savedBack) && !changed) {
            disableView(saveButton)
        } else {
            enableView(saveButton)
        }
    }

    /**
     * Edit and create modes write into the editable title view, other modes into the plain one;
     * readOnly replaces whichever title was chosen with the flashcards menu label.
     */
    override fun onModeChanged(currentMode: String?) {
        val tv = if (currentMode.equals("edit") || currentMode.equals("create")) titleEditView else titleView
        var title: String
        when (currentMode) {
            "edit" -> title = getString(R.string.EDIT_FLASHCARD)
            "create" -> title = getString(R.string.create_flashcard)
            else -> title = getString(R.string.FLASHCARD_TITLE)
        }
        if (readOnly) {
            title = getString(R.string.READER_MENU_FLASHCARDS)
        }
        tv!!.text = title
    }

    /**
     * Hops to the UI thread through the companion helper, since populating touches views.
     */
    override fun onAnnotationLoaded(content: String?) {
        runOnUiThread { refreshOnUiThread(this, content) }
    }

    /**
     * The base handling runs before populateFromAnnotation reads the annotation property.
     */
    fun refreshContent(content: String?) {
        super.onAnnotationLoaded(content)
        populateFromAnnotation()
    }

    /**
     * Does nothing when no annotation is held. A missing "sideA" or "sideB" throws and is only
     * logged; if sideB alone is missing, savedFront is already updated but no view is. View null
     * checks matter because this also runs from refreshContent, which can happen before
     * bindViews2.
     */
    private fun populateFromAnnotation() {
        val model: JSONObject? = annotation
        if (model != null) {
            try {
                savedFront = model.getString("sideA")
                savedBack = model.getString("sideB")
                if (frontEditText != null) {
                    frontEditText!!.setText(savedFront)
                }
                if (backEditText != null) {
                    backEditText!!.setText(savedBack)
                }
                if (frontPreviewText != null) {
                    frontPreviewText!!.text = savedFront
                }
                if (backPreviewText != null) {
                    backPreviewText!!.text = savedBack
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Writes the trimmed sides into the held annotation, mirrors them into the previews and moves
     * the saved baseline, so updateSaveButtonState treats the current text as unchanged
     * afterwards.
     */
    private fun saveEdits() {
        val front: String = frontEditText?.text.toString().trim { it <= ' ' }
        val back: String = backEditText?.text.toString().trim { it <= ' ' }
        try {
            annotation!!.put("sideA", front)
            annotation!!.put("sideB", back)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        if (frontPreviewText != null) {
            frontPreviewText!!.text = front
        }
        savedFront = front
        if (backPreviewText != null) {
            backPreviewText!!.text = back
        }
        savedBack = back
    }

    /**
     * After the base setup, prefills the front editor with selectedText, which is empty when the
     * extra is absent.
     */
    override fun setupCreateMode() {
        super.setupCreateMode()
        if (intent.extras?.containsKey("selectedText")!!) {
            selectedText = intent.extras?.getString("selectedText")!!
        }
        if (this.frontEditText != null) {
            this.frontEditText!!.setText(selectedText)
        }
    }

    /**
     * Create mode: when both trimmed sides have text the user is asked to confirm discarding,
     * otherwise the screen is cancelled outright. Edit mode: when each side is either empty or
     * equal to its saved value and nothing else changed, edits are discarded and both editors
     * reset to the saved text. E.g. savedFront "Q" with the front cleared to "" still counts as
     * unchanged.
     */
    override fun onSaveStarted() {
        super.onSaveStarted()
        if (mode == "create") {
            val front: String = frontEditText?.text.toString().trim { it <= ' ' }
            val back: String = backEditText?.text.toString().trim { it <= ' ' }
            if (front != "" && back != "") {
                confirmDiscard()
            } else {
                cancelAndFinish()
            }
        } else if (mode == "edit") {
            val front: String = frontEditText?.text.toString().trim { it <= ' ' }
            val back: String = backEditText?.text.toString().trim { it <= ' ' }
            if ((front == "" || front == savedFront) && (back == "" || back == savedBack) && !changed) {
                discardChanges()
                frontEditText?.setText(savedFront)
                backEditText?.setText(savedBack)
            } else {
                confirmDiscard()
            }
        }
    }

    override fun handleBack() {
        super.handleBack()
    }

    /**
     * initKeyboardListener calls setContentView before super.onCreate; views are bound only after
     * the base setup has run, and the flip to the editing page depends on the mode.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        initKeyboardListener()
        super.onCreate(savedInstanceState)
        if (mode.equals("create") || mode.equals("edit")) {
            viewFlipper!!.showNext()
        }
        bindViews2()
    }

    /**
     * Looks up the root as a CustomLayoutKeyboardListener; the cast fails if the layout's
     * flashcard_view is another type.
     */
    private fun initKeyboardListener() {
        setContentView(R.layout.activity_create_and_edit_flashcard)
        keyboardListener = findViewById<View>(R.id.flashcard_view) as CustomLayoutKeyboardListener
        if (resources.getBoolean(R.bool.isTablet)) {
            if (keyboardListener != null) {
                keyboardListener!!.setOnSoftKeyboardListener(keyboardCallback)
            }
        }
    }

    /**
     * Attaches watchers and touch handlers, then runs setupUi and fills the fields from any
     * annotation already loaded.
     */
    private fun bindViews2() {
        frontEditText = findViewById<View>(R.id.et_edit_front) as EditText
        backEditText = findViewById<View>(R.id.et_edit_back) as EditText
        frontPreviewText = findViewById(R.id.tv_front_txt)
        backPreviewText = findViewById(R.id.tv_back_txt)
        frontCounter = findViewById(R.id.charLengthTextviewFRont)
        backCounter = findViewById(R.id.charLengthTextviewBack)
        swapButton = findViewById<ImageView>(R.id.iv_swap)
        if (swapButton != null) {
            swapButton!!.setOnClickListener { v ->
                swapTexts(
                    this,
                    v
                )
            }
        }
        frontEditText!!.addTextChangedListener(frontWatcher)
        frontEditText!!.setOnTouchListener { v, event ->
            onFrontTouch(
                v,
                event
            )
        }
        backEditText!!.addTextChangedListener(backWatcher)
        backEditText!!.setOnTouchListener { v, event ->
            onBackTouch(
                v,
                event
            )
        }
        setupUi()
        populateFromAnnotation()
    }

    /**
     * Edit mode sends the rebuilt JSON to updateAnnotation, then updates the local copy and
     * baseline before returning to preview. Other modes put actionType "save" and the JSON into an
     * Intent, saved directly when createPreview is set, otherwise returned as the activity result.
     */
    override fun onSave() {
        val json: String = buildFlashcardJson()
        if (mode == "edit") {
            try {
                updateAnnotation("flashcard", JSONObject(json))
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            saveEdits()
            hideKeyboard()
            setupPreviewMode()
        } else {
            val data: Intent = Intent()
            data.putExtra("actionType", "save")
            data.putExtra("data", json)
            if (createPreview) {
                saveFromIntent(data)
            } else {
                finishWithResult(data)
            }
        }
    }

    /**
     * Builds a fresh object of trimmed sides, groups and type "flashcard"; the id is copied only
     * when the held annotation has one, so a new card carries no id. A JSON failure is logged and
     * the partly filled object is still returned.
     */
    private fun buildFlashcardJson(): String {
        val annotationJSON: JSONObject = JSONObject()
        val front: String = frontEditText?.text.toString().trim { it <= ' ' }
        val back: String = backEditText?.text.toString().trim { it <= ' ' }

        try {
            annotationJSON.put("sideA", front)
            annotationJSON.put("sideB", back)
            annotationJSON.put("groups", groups)
            annotationJSON.put("type", "flashcard")
            if (annotation != null && annotation!!.has("id")) {
                annotationJSON.put("id", annotation!!.getString("id"))
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return JSONObjectInstrumentation.toString(annotationJSON)
    }

    companion object {
        // Keeps the scrolling parent from stealing touches while the text field is being touched
        private fun onFrontTouch(v: View, event: MotionEvent): Boolean {
            if (v.id == R.id.et_edit_front) {
                v.getParent().requestDisallowInterceptTouchEvent(true)
                // The parent may intercept again once the finger lifts, so the surrounding view
                // can scroll normally outside the field.
                when (event.action and MotionEvent.ACTION_MASK) {
                    MotionEvent.ACTION_UP -> v.getParent().requestDisallowInterceptTouchEvent(false)
                }
            }
            // Returning false leaves the touch unconsumed so the EditText still places the cursor
            // and selects text.
            return false
        }

        /**
         * Mirror of onFrontTouch for the back editor.
         */
        private fun onBackTouch(v: View, event: MotionEvent): Boolean {
            if (v.id == R.id.et_edit_back) {
                v.getParent().requestDisallowInterceptTouchEvent(true)
                when (event.action and MotionEvent.ACTION_MASK) {
                    MotionEvent.ACTION_UP -> v.getParent().requestDisallowInterceptTouchEvent(false)
                }
            }
            return false
        }

        /**
         * Swaps the untrimmed texts; each setText fires its watcher, so both counters and the save
         * button update.
         */
        private fun swapTexts(self: CreateFlashcardActivity, source: View) {
            val front: String = self.frontEditText?.text.toString()
            val back: String = self.backEditText?.text.toString()
            self.frontEditText?.setText(back)
            self.backEditText?.setText(front)
        }

        /**
         * Lets the runOnUiThread lambda reach the instance's refreshContent.
         */
        private fun refreshOnUiThread(self: CreateFlashcardActivity, content: String?) {
            self.refreshContent(content)
        }
    }
}
