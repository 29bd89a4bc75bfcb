package com.valbelix.app.databinding

import android.view.View

/** Views of activity_my_files; MyFilesActivity looks them up and fills these fields itself. */
class MyFilesBinding {
    var root: View? = null
    var adImage: View? = null
    var appBar: View? = null
    var tabLayout: View? = null
    var toolbar: View? = null
    var pager: View? = null
}
