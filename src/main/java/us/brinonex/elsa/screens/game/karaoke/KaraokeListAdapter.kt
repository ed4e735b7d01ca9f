/*
 * Shows lyric lines in a list and highlights the line whose time window contains the current
 * playback time. The host pushes a time into notifyTime, which stores it and asks the list to
 * rebind, so getView recolors each visible row against that shared time.
 */
package us.brinonex.elsa.screens.game.karaoke

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView

import androidx.core.content.ContextCompat

import us.brinonex.elsa.R
import us.brinonex.elsa.firebase.model.SongMetaData

class KaraokeListAdapter(private val context: Context, private val dataSource: List<SongMetaData>, val listView:ListView): BaseAdapter() {
    var mCurrentTime = 0L

    override fun getCount(): Int {
        return dataSource.size
    }

    override fun getItem(position: Int): Any {
        return dataSource[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Reuses the recycled row when one is given, otherwise inflates a new one; the first row gets
     * a top spacer and the last a bottom spacer, and with a single item only the top spacer shows
     * because the first branch wins.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        var view = convertView
        if (convertView == null) {
            val inflater = LayoutInflater.from(context)
            view = inflater.inflate(R.layout.covid_lyric_adapter, parent, false)
        }

        val mLyric = view?.findViewById<TextView>(R.id.tv_lyric)
        val topMargin = view?.findViewById<View>(R.id.top_margin)
        val bottomMargin = view?.findViewById<View>(R.id.bottom_margin)
        if (position == 0) {
            topMargin?.visibility = View.VISIBLE
            bottomMargin?.visibility = View.GONE
        } else if (position == dataSource.size - 1) {
            topMargin?.visibility = View.GONE
            bottomMargin?.visibility = View.VISIBLE
        } else {
            topMargin?.visibility = View.GONE
            bottomMargin?.visibility = View.GONE
        }
        mLyric?.text = dataSource[position].sentence

        // Bounds are inclusive: for a line spanning 1000 to 2500, times 1000 and 2500 both
        // highlight it.
        if (mCurrentTime >= dataSource[position].startLong && mCurrentTime <= dataSource[position].endLong) {
            mLyric?.setTextColor(ContextCompat.getColor(context, R.color.advanced_sound_game_toggle_selected_color))
        } else {
            mLyric?.setTextColor(ContextCompat.getColor(context, R.color.covid_lyric_adapter_non_select_color))
        }
        return view
    }

    fun notifyTime(currentDuration: Long) {
        mCurrentTime = currentDuration
        notifyDataSetChanged()
    }
}
