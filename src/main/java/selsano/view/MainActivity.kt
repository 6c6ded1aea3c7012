package selsano.view

import androidx.appcompat.app.AppCompatActivity

/**
 * The app's single activity. Its navigation host starts at the settings screen (res/xml/nav_graph.xml).
 */
class MainActivity : AppCompatActivity(R.layout.activity_main)
