/*
 * Shows a raffle event screen for the topic id passed in the launching intent. It asks
 * RaffleEventHelper for the event model and its content, and once both arrive it fills in the
 * header, the titles, the ticket count, a two-tab list of win steps or prizes, and a task list.
 * The fetch runs in onCreate with the loading flag on, and again in onRestart with it off. A
 * failure or a null result opens a retry-or-quit dialog that repeats the same fetch. Tapping the
 * ticket area fetches that draw's tickets and shows them in a full-screen dialog.
 */
package us.brinonex.elsa.screens.level.raffle

import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import java.util.ArrayList

import us.brinonex.elsa.R
import us.brinonex.elsa.analytics.AnalyticsEvent
import us.brinonex.elsa.api.firebase.firestore.model.raffle.RaffleContent
import us.brinonex.elsa.api.firebase.firestore.model.raffle.RaffleModel
import us.brinonex.elsa.api.firebase.firestore.model.raffle.RaffleTasks
import us.brinonex.elsa.api.firebase.firestore.model.raffle.RaffleTickets
import us.brinonex.elsa.screens.base.ScreenBase
import us.brinonex.elsa.screens.home.WebPageLoader
import us.brinonex.elsa.utils.AlertUtils
import us.brinonex.elsa.utils.NetworkUtils

class RaffleEventMainScreen : ScreenBase() {

    // Views
    private var llWin: LinearLayout? = null
    /**
     * These view references are looked up only in bindViews, so they stay null until the first
     * successful fetch. The click handlers therefore reach them through safe calls.
     */
    private var llPrize: LinearLayout? = null
    private var tvHowToPlay: TextView? = null
    private var tvPrize: TextView? = null
    private var vwWin: View? = null
    private var vwPrize: View? = null
    private var rvWinPrize: RecyclerView? = null
    private var rvTask: RecyclerView? = null

    // Adapters
    private var winPrizeAdapter: RaffleWinPrizeAdapter? = null
    /**
     * The adapter fields are replaced with new instances on every bind, tab switch or ticket
     * popup, rather than updated in place.
     */
    private var taskTypeAdapter: RaffleTaskTypeAdapter? = null
    private var yourTicketAdapter: RaffleYourTicketAdapter? = null

    private var raffleEventHelper: RaffleEventHelper? = null
    /**
     * Model and content are assigned together, and only when a fetch returns both as non-null. A
     * failed refetch leaves the previously bound values in place.
     */
    private var raffleEventModel: RaffleModel? = null
    private var raffleEventContent: RaffleContent? = null
    /**
     * If the intent extra is missing, this becomes an empty string, which fetchEventDetails treats
     * as nothing to load.
     */
    private var topicId: String? = null

    override fun getScreenIdentifier(): String = "Raffle Event Main Screen"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.raffle_event_main_screen)
        topicId = intent.getStringExtra("topic.id.key") ?: ""
        raffleEventHelper = RaffleEventHelper()
        raffleEventHelper?.trackAnalytics(AnalyticsEvent.RAFFLE_SCREEN_SHOWN, null)
        // The first load passes the loading flag as true. onRestart repeats the same fetch with it
        // set to false.
        fetchEventDetails(topicId = topicId, isShowLoading = true)
    }

    /**
     * Runs each time the activity comes back from the stopped state. A successful refetch then
     * rebinds every view with the new model and content.
     */
    override fun onRestart() {
        super.onRestart()
        fetchEventDetails(topicId = topicId, isShowLoading = false)
    }

    private fun fetchEventDetails(topicId: String?, isShowLoading: Boolean) {
        // A null or empty topic id returns at once, with no helper call and no error dialog, so
        // the screen stays unbound.
        if (topicId == null || topicId.isEmpty()) return
        raffleEventHelper?.fetchLatestEventDetails(
            this,
            topicId,
            isShowLoading,
            object : RaffleEventHelper.FetchListener {
                override fun onFailure() {
                    // A reported failure and a success missing either object both lead to the same
                    // retry dialog, which keeps the original arguments.
                    showErrorDialog(topicId, isShowLoading)
                }

                override fun onSuccess(raffleModel: RaffleModel?, raffleContent: RaffleContent?) {
                    if (raffleModel == null || raffleContent == null) {
                        showErrorDialog(topicId, isShowLoading)
                    } else {
                        raffleEventHelper?.trackUserProperty(raffleModel.userTicketCount)
                        raffleEventModel = raffleModel
                        raffleEventContent = raffleContent
                        // bindViews runs on every successful fetch, so adapters and listeners are
                        // set again. The tab state also resets to the win-steps tab.
                        bindViews()
                    }
                }
            })
    }

    /**
     * Fills the popup's vertical list from the fetched tickets. A null ticketList passes null
     * tickets to the adapter.
     */
    private fun setupTicketList(rvTickets: RecyclerView?, ticketList: RaffleTickets?) {
        yourTicketAdapter = RaffleYourTicketAdapter(this, ticketList?.tickets)
        rvTickets?.layoutManager = LinearLayoutManager(this)
        rvTickets?.adapter = yourTicketAdapter
    }

    /**
     * true selects the content's winSteps and false selects its prizes. The horizontal list gets a
     * fresh adapter on each call, so switching tabs rebuilds it from the start.
     */
    private fun setupPrizeList(isShowWinPrizeList: Boolean) {
        val prizeList = if (isShowWinPrizeList) raffleEventContent?.winSteps else raffleEventContent?.prizes
        winPrizeAdapter = RaffleWinPrizeAdapter(this, isShowWinPrizeList, prizeList)
        rvWinPrize?.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rvWinPrize?.adapter = winPrizeAdapter
    }

    private fun bindViews() {
        rvWinPrize = findViewById(R.id.rv_raffle_win_prize)
        setupPrizeList(isShowWinPrizeList = true)
        rvTask = findViewById(R.id.rv_raffle_task)
        setupTaskList()
        tvHowToPlay = findViewById(R.id.tv_how_to_play)
        tvPrize = findViewById(R.id.tv_prize)

        llWin = findViewById(R.id.ll_win)
        vwWin = findViewById(R.id.vw_win)
        vwPrize = findViewById(R.id.vw_prize)
        // The starting state matches the win tab: its marker is shown, the prize marker is hidden,
        // and the how-to-play label takes the highlight colour.
        vwPrize?.visibility = View.GONE
        vwWin?.visibility = View.VISIBLE
        tvHowToPlay?.setTextColor(ContextCompat.getColor(this, R.color.raffle_blue_color))
        tvPrize?.setTextColor(ContextCompat.getColor(this, R.color.pentagon_tab_bg_color))
        // The win and prize listeners mirror each other. Each one swaps the list contents, which
        // marker is visible, and which label is highlighted.
        llWin?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                setupPrizeList(isShowWinPrizeList = true)
                vwPrize?.visibility = View.GONE
                vwWin?.visibility = View.VISIBLE
                tvHowToPlay?.setTextColor(ContextCompat.getColor(this@RaffleEventMainScreen, R.color.raffle_blue_color))
                tvPrize?.setTextColor(ContextCompat.getColor(this@RaffleEventMainScreen, R.color.pentagon_tab_bg_color))
            }
        })

        llPrize = findViewById(R.id.ll_prize)
        llPrize?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                setupPrizeList(isShowWinPrizeList = false)
                vwPrize?.visibility = View.VISIBLE
                vwWin?.visibility = View.GONE
                tvHowToPlay?.setTextColor(ContextCompat.getColor(this@RaffleEventMainScreen, R.color.pentagon_tab_bg_color))
                tvPrize?.setTextColor(ContextCompat.getColor(this@RaffleEventMainScreen, R.color.raffle_blue_color))
            }
        })

        val ivRaffleClose: ImageView = findViewById(R.id.iv_raffle_close)
        ivRaffleClose.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                raffleEventHelper?.trackAnalytics(AnalyticsEvent.RAFFLE_SCREEN_ACTION, "Quit")
                finish()
            }
        })

        val ivHeaderImage: ImageView = findViewById(R.id.iv_header_image)
        // The header image URL comes from the model and is loaded into the view asynchronously by
        // Glide.
        Glide.with(this).load(raffleEventModel?.headerImage).into(ivHeaderImage)

        val tvContentTitle: TextView = findViewById(R.id.tv_raffle_content_title)
        tvContentTitle.text = raffleEventContent?.screenTitle


        val tvContentSubtitle: TextView = findViewById(R.id.tv_raffle_content_subtitle)
        tvContentSubtitle.text = raffleEventContent?.screenSubTitle

        val tvYourTicketCount: TextView = findViewById(R.id.tv_your_ticket_count)
        tvYourTicketCount.text = "${raffleEventModel?.userTicketCount}"

        val llYourTicket: LinearLayout = findViewById(R.id.ll_your_ticket)
        llYourTicket.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                raffleEventHelper?.trackAnalytics(AnalyticsEvent.RAFFLE_SCREEN_ACTION, "Tickets")
                showYourTicketsPopUp()
            }
        })

        val tvPrizeLink: TextView = findViewById(R.id.prize_link)
        // This flag is true when the URL is missing, so the link is shown only for a non-empty
        // prizeDetailsUrl.
        val visibility: Boolean = raffleEventModel?.prizeDetailsUrl.isNullOrEmpty()
        tvPrizeLink.visibility = if (!visibility) View.VISIBLE else View.GONE
        // The URL is captured when bindViews runs. A later fetch takes effect through the next
        // bind, which attaches a new listener.
        val url = raffleEventModel?.prizeDetailsUrl
        tvPrizeLink.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                raffleEventHelper?.trackAnalytics(AnalyticsEvent.RAFFLE_SCREEN_ACTION, "Prize Link")
                WebPageLoader.callWebViewLoadUrl(this@RaffleEventMainScreen, url)
            }
        })
    }

    /**
     * No closes the screen, while Yes retries with the same topic and loading flag. A repeated
     * failure opens this dialog again.
     */
    private fun showErrorDialog(topicId: String?, isShowLoading: Boolean) {
        AlertUtils.showYesNoDialog(
            this,
            getString(R.string.app_name),
            getString(R.string.something_went_wrong),
            object : AlertUtils.YesNoCallBack {
                override fun onNoButtonPress() {
                    finish()
                }

                override fun onYesButtonPress() {
                    fetchEventDetails(topicId, isShowLoading)
                }
            })
    }

    private fun setupTaskList() {
        // A missing task list falls back to an empty list, so the adapter shows no rows.
        val taskList: ArrayList<RaffleTasks> = raffleEventModel?.tasks ?: arrayListOf()
        // The helper is handed to the adapter so that taps on task rows can be forwarded to it.
        taskTypeAdapter = RaffleTaskTypeAdapter(this, taskList, raffleEventHelper)
        rvTask?.layoutManager = LinearLayoutManager(this)
        rvTask?.adapter = taskTypeAdapter
    }

    private fun showYourTicketsPopUp() {
        var drawId: String? = null
        if (raffleEventModel != null) {
            drawId = raffleEventModel?.drawId
        }

        // A missing model or an empty drawId shows a toast and returns without fetching.
        if (drawId.isNullOrEmpty()) {
            AlertUtils.showToast(getString(R.string.something_went_wrong))
            return
        }

        raffleEventHelper?.fetchTickets(this, raffleEventModel?.drawId, object : RaffleEventHelper.TicketFetchListener {
            override fun onFailure() {
                // On failure, the toast appears only when NetworkUtils.isNetworkAvailable(true)
                // reports a connection.
                if (NetworkUtils.isNetworkAvailable(true)) {
                    AlertUtils.showToast(getString(R.string.something_went_wrong))
                }
            }

            override fun onSuccess(ticketList: RaffleTickets?) {
                val dialog = Dialog(this@RaffleEventMainScreen)
                dialog.setContentView(R.layout.ticket_id_list_popup)

                // Sizing the window after setContentView makes the popup fill the screen. The
                // colour drawable replaces the dialog's default window background.
                dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                dialog.window?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(this@RaffleEventMainScreen, R.color.raffle_popup_bg_color)))

                val ivClose: ImageView = dialog.findViewById(R.id.iv_ticket_close)
                val rvTickets: RecyclerView = dialog.findViewById(R.id.rv_tickets)
                setupTicketList(rvTickets, ticketList)

                ivClose.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        dialog.dismiss()
                    }
                })
                // Touches outside the popup do not dismiss it. The close icon calls dismiss
                // directly.
                dialog.setCanceledOnTouchOutside(false)
                dialog.show()
            }
        })
    }
}
