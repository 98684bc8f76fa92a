/*
 * Shows the messages held by ViewModelMyChut in a RecyclerView and routes a tap on each row by
 * that message's target string. The adapter reads the view model's messages and coupons each time
 * it is called. It passes each message and the coupon list to the holder's onBind. onBind fills
 * the title, body, date and image, then installs a click listener. That listener opens an
 * activity, switches the host activity's ViewPager tab, posts a GoToCoupon event on EventBus, or
 * pushes a web view fragment, so the host layout is expected to hold viewpagerMychutAct and
 * frameMychutOverNavi.
 */
package com.belsavia.chutapp.ui.adapters

import android.content.Intent
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.belsavia.chutapp.R
import com.belsavia.chutapp.data.TfCoupon
import com.belsavia.chutapp.data.TfMessages
import com.belsavia.chutapp.enums.MyChutTabs
import com.belsavia.chutapp.eventbus.GoToCoupon
import com.belsavia.chutapp.ui.activities.ShopActivity
import com.belsavia.chutapp.ui.activities.ShopSubActivity
import com.belsavia.chutapp.ui.activities.TopicsActivity
import com.belsavia.chutapp.ui.fragments.SimpleWebViewFragment
import com.belsavia.chutapp.viewmodel.ViewModelMyChut
import com.squareup.picasso.Picasso

import java.text.SimpleDateFormat
import java.util.Locale

import org.greenrobot.eventbus.EventBus

/**
 * The adapter keeps no copy of the list and reads viewModel.messages.value on every call, so rows
 * follow whatever the view model holds at that moment; a change still needs a notify call on the
 * adapter before the list redraws.
 */
class MychutMessagesAdapter(
    val viewModel: ViewModelMyChut,
    val act: FragmentActivity
) : RecyclerView.Adapter<MychutMessagesAdapter.MessageViewHolder>() {

    /**
     * The activity is handed to every holder so its click handler can start activities and reach
     * the host's views and fragment manager.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder = MessageViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.adapter_mychut_message, parent, false), act
    )

    /**
     * A null list counts as zero rows.
     */
    override fun getItemCount(): Int = viewModel.messages.value?.size ?: 0

    override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
        // When the list value is null here, binding is skipped for this row.
        val message = viewModel.messages.value?.get(position)
        // Coupons may be null; that is passed on as is, and the mycard coupon lookup then finds
        // nothing.
        val coupons = viewModel.coupons.value
        message?.let {
            holder.onBind(it,coupons)
        }
    }


    class MessageViewHolder(val v: View, val act: FragmentActivity) : RecyclerView.ViewHolder(v) {
        fun onBind(obj: TfMessages, tfCoupons: List<TfCoupon>?) {
            // All matching below uses this trimmed, lowercased value, so it ignores case and
            // surrounding spaces; only the web view gets the original case, through obj.targetUrl.
            val lowerUrl = obj.targetUrl.trim().lowercase(Locale.getDefault())
            // The arrow is reset to visible first because holders are reused, and a blank target
            // hides it again.
            v.findViewById<ImageView>(R.id.ivMessageArrow).apply { visibility = View.VISIBLE }
            if(lowerUrl.isBlank())v.findViewById<ImageView>(R.id.ivMessageArrow).apply { visibility = View.GONE }
            v.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // Branches are tried in order and the first match wins; since
                    // contains("manual") comes first, any target containing that text opens
                    // TopicsActivity before the later prefix and URL checks.
                    when {
                        lowerUrl.contains("manual") -> {
                            act.startActivity(Intent(act,TopicsActivity::class.java))
                        }
                        lowerUrl=="special" -> {
                            act.startActivity(TopicsActivity.getIntent(act,0))
                        }
                        // "shopblog" and "shopblog>anything" both pass 1, while other text after
                        // the prefix, such as "shopblogx", passes 0.
                        lowerUrl.startsWith("shopblog") -> {
                            when {
                                lowerUrl=="shopblog" -> {
                                    act.startActivity(TopicsActivity.getIntent(act,1))
                                }
                                lowerUrl.startsWith("shopblog>") -> {
                                    act.startActivity(TopicsActivity.getIntent(act,1))
                                }
                                else -> {
                                    act.startActivity(TopicsActivity.getIntent(act,0))
                                }
                            }
                        }
                        // Same scheme as shopblog: "info" and "info>..." pass 2, and other
                        // continuations pass 0.
                        lowerUrl.startsWith("info") -> {
                            when {
                                lowerUrl=="info" -> {
                                    act.startActivity(TopicsActivity.getIntent(act,2))
                                }
                                lowerUrl.startsWith("info>") -> {
                                    act.startActivity(TopicsActivity.getIntent(act,2))
                                }
                                else -> {
                                    act.startActivity(TopicsActivity.getIntent(act,0))
                                }
                            }
                        }
                        lowerUrl.startsWith("mycard") -> {
                            when {
                                lowerUrl=="mycard" -> {
                                    act.findViewById<ViewPager>(R.id.viewpagerMychutAct).currentItem = MyChutTabs.CARD.position
                                }
                                lowerUrl.startsWith("mycard>") -> {
                                    // expected form: mycard>couponId>couponKind
                                    val list = lowerUrl.split(">")
                                    if(list.size==3){
                                        val couponId = list[1]
                                        val couponKind = list[2]
                                        if(couponKind=="1"||couponKind=="2"){
                                            tfCoupons?.forEach {
                                                // The id is taken from the lowercased target, so it
                                                // is compared ignoring case and the stored id is sent.
                                                if(it.couponId.equals(couponId, ignoreCase = true)&&it.couponKind.toString()==couponKind){
                                                    // toInt cannot fail here, because couponKind was
                                                    // already checked to be "1" or "2"; the stored
                                                    // couponId is sent, not the lowercased one.
                                                    EventBus.getDefault().post(GoToCoupon(it.couponId,couponKind.trim().toInt()))
                                                    return
                                                }
                                            }
                                        }
                                    }
                                    act.findViewById<ViewPager>(R.id.viewpagerMychutAct).currentItem = MyChutTabs.CARD.position
                                }
                                else -> {
                                    act.findViewById<ViewPager>(R.id.viewpagerMychutAct).currentItem = MyChutTabs.CARD.position
                                }
                            }
                        }
                        // This is reached only when the target does not start with "mycard";
                        // "x>y>mycard" has two '>' and opens the card tab, while "x>mycard" has
                        // one and does nothing.
                        lowerUrl.contains(">mycard") -> {
                            // count the '>' separators in the target
                            var counts = 0
                            lowerUrl.iterator().forEach {
                                // This is true only when the character is '>'.
                                if(">".contains(it))counts++
                            }
                            if(counts>=2){
                                act.findViewById<ViewPager>(R.id.viewpagerMychutAct).currentItem = MyChutTabs.CARD.position
                            }
                        }
                        // Exact names switch the host's ViewPager to the tab positions taken from
                        // MyChutTabs.
                        lowerUrl=="message" -> {
                            act.findViewById<ViewPager>(R.id.viewpagerMychutAct).currentItem = MyChutTabs.MESSAGE.position
                        }
                        lowerUrl=="carte" -> {
                            act.findViewById<ViewPager>(R.id.viewpagerMychutAct).currentItem = MyChutTabs.SALON.position
                        }
                        lowerUrl=="log" -> {
                            act.findViewById<ViewPager>(R.id.viewpagerMychutAct).currentItem = MyChutTabs.LOG.position
                        }
                        lowerUrl.startsWith("findshop") -> {
                            when {
                                lowerUrl=="findshop" -> {
                                    act.startActivity(Intent(act,ShopActivity::class.java))
                                }
                                lowerUrl.startsWith("findshop>") -> {
                                    // Everything after the first '>' is kept, so "findshop>cafe>x"
                                    // sends "cafe>x" as the "enumextra" extra.
                                    val subType =
                                        lowerUrl.substring(lowerUrl.indexOf(">") + 1, lowerUrl.length)
                                    act.startActivity(Intent(act,ShopSubActivity::class.java).putExtra("enumextra",subType))
                                }
                                else -> {
                                    act.startActivity(TopicsActivity.getIntent(act,0))
                                }
                            }
                        }
                        // The pattern is tested on the lowercased text, but the fragment receives
                        // the trimmed original URL. The fragment replaces the content of
                        // frameMychutOverNavi and is added to the back stack, so Back returns to
                        // the list.
                        Patterns.WEB_URL.matcher(lowerUrl).matches() -> {
                            act.supportFragmentManager.beginTransaction().addToBackStack("simpleWebview").replace(R.id.frameMychutOverNavi,
                                SimpleWebViewFragment.newInstance(obj.targetUrl.trim())
                            ).commit()
                        }
                        // Any other non-blank target opens TopicsActivity, while a blank target
                        // matches no branch and the tap does nothing.
                        lowerUrl.isNotBlank() -> {
                            act.startActivity(Intent(act,TopicsActivity::class.java))
                        }
                    }
                }
            })
            v.findViewById<TextView>(R.id.tvMessageDetails).apply { text = obj.body }
            v.findViewById<TextView>(R.id.tvTitle).apply { text = obj.title }
            // Text in the "yyyy-MM-dd HH:mm:ss" form is shown as "yyyy.MM.dd"; a pushDate in any
            // other form makes parse throw a ParseException.
            v.findViewById<TextView>(R.id.tvMessageDate).apply { text = converter.format(formatter.parse(obj.pushDate)) }

            // Picasso loads obj.imageUrl asynchronously into the offer image.
            Picasso.get().load(obj.imageUrl).into(v.findViewById<ImageView>(R.id.ivMessageOffer))

        }

        /**
         * These fields are set when the holder is constructed, so they exist before any onBind
         * call even though they are declared below it. Each holder has its own pair and uses the
         * default locale.
         */
        private val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        private val converter = SimpleDateFormat("yyyy.MM.dd")
    }
}
