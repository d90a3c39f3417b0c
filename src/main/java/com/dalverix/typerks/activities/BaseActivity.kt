/*
 * Declares an open AppCompatActivity subclass that adds nothing, for the app's activities to
 * extend.
 */
package com.dalverix.typerks.activities

import androidx.appcompat.app.AppCompatActivity

open class BaseActivity : AppCompatActivity()
