package com.belsavia.chutapp.ui.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belsavia.chutapp.R
import com.belsavia.chutapp.data.InfoItemDetails
import com.belsavia.chutapp.misc.UtilityObj
import com.belsavia.chutapp.misc.getBackArrow
import com.belsavia.chutapp.misc.webViewCanGoBackKeyListener
import com.belsavia.chutapp.ui.adapters.RelatedItemsAdapter
import com.belsavia.chutapp.viewmodel.ViewModelTopics
import java.io.Serializable

private const val DETAILED_OBJ = "detailedObj"

/**
 * each item of the information page will be presented through this page
 * @property detailedObj [InfoItemDetails]
 * @property backArrow [ImageView] to hide the arrow after leaving the fragment
 * @property viewModel [ViewModelTopics]
* */
class TopicsInfoItemDetailsFragment : Fragment() {

   private var detailedObj: InfoItemDetails? = null

   private var backArrow : ImageView? = null

   val viewModel by lazy {
      // Scoped to the activity, so the page-loaded flag is shared with it and outlives this
      // fragment.
      ViewModelProviders.of(activity!!).get(ViewModelTopics::class.java)
   }

   /**
    * Get the [detailedObj]
    */
   override fun onCreate(savedInstanceState: Bundle?) {
      super.onCreate(savedInstanceState)
      arguments?.let {
         // newInstance accepts any Serializable, but this cast requires an InfoItemDetails and
         // throws for any other type.
         detailedObj = it.getSerializable(DETAILED_OBJ) as InfoItemDetails
      }
   }

   /**
    * Inflate the layout
    * @return a [View]
    */
   override fun onCreateView(
      inflater: LayoutInflater, container: ViewGroup?,
      savedInstanceState: Bundle?
   ): View? {
      // Inflate the layout for this fragment
      return inflater.inflate(R.layout.fragment_topics_item_details, container, false)
   }

   /**
    * Fills the views with [detailedObj] and loads its content into the web view
    */
   override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
      super.onViewCreated(view, savedInstanceState)

      /**
       * if progress-bar already exists (Showing the activity uses it) dismiss it
       */
      if (activity!!.findViewById<ProgressBar>(R.id.pbTopicsActivity) != null){
         // The activity's progress bar is hidden only when it is present in the current layout.
         activity!!.findViewById<ProgressBar>(R.id.pbTopicsActivity).visibility = GONE
      }



      backArrow = getBackArrow(activity!!)
      /**
       * the activity's back arrow is shown while this page is open
       */
      backArrow?.visibility = VISIBLE

      /**
       * It shows as soon as the screen shows up
       */
      requireView().findViewById<ProgressBar>(R.id.pbDetails).visibility = VISIBLE

      // detailedObj must be set and its shops and usingTo lists non-null, or the `!!` checks below
      // throw.
      requireView().findViewById<TextView>(R.id.tvInfoDetailsDate).text =
         UtilityObj.transformDate(detailedObj?.publishAt ?: "")
      requireView().findViewById<TextView>(R.id.tvInfoDetailsTitle).text =
         detailedObj?.title
      /**
       * for now only the first shop of a service is shown
       */
      if (detailedObj?.shops?.isNotEmpty()!!) {
         requireView().findViewById<TextView>(R.id.tvInfoDetailsStoreName).text =
            detailedObj?.shops?.get(0)?.name
      }

      viewModel.isPageLoaded.observe(viewLifecycleOwner, Observer{
         if (it) {
            Thread{
               // Runs off the main thread and polls every 100 ms until the content container can
               // be found, so the observer never blocks the UI thread.
               while (view.findViewById<LinearLayout>(R.id.llMakeVisAfterLoad) == null) {
                  try {
                     Thread.sleep(100)
                  } catch (e: Throwable) {
                     e.printStackTrace()
                  }
               }
               // The content is only revealed while this fragment is visible.
               if (isVisible) {
                  if (view.findViewById<LinearLayout>(R.id.llMakeVisAfterLoad) != null) {
                     // View changes must happen on the UI thread, so the swap from progress bar to
                     // content is posted back to it.
                     activity?.runOnUiThread {

                        view.findViewById<LinearLayout>(R.id.llMakeVisAfterLoad).visibility =
                           VISIBLE

                        view.findViewById<ProgressBar>(R.id.pbDetails).visibility = GONE
                     }
                  }
               }
            }.start()
         }
      })

      val wvContent = requireView().findViewById<WebView>(R.id.wvInfoDetailsContent)
      wvContent.webViewClient = object : WebViewClient() {
         /**
          * Override original implementation, in order to open tel: links in the dialer and load
          * other URLs in the WebView
          * @return true, as both kinds of link are handled here
          */
         override
         fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            val url = request?.url.toString()
            if (url.startsWith("tel:")) {
               val intent = Intent(Intent.ACTION_DIAL)
                  .setData(Uri.parse(url.replace("-", "")))
               if (activity != null) {
                  if (intent.resolveActivity(activity!!.packageManager) != null) { // checks if there are any apps to handle an intent
                     startActivity(intent)
                  }
               }
               // Returning true keeps the WebView from loading the tel: link itself, even when no
               // dialer app is installed.
               return true
            } else {
               view?.loadUrl(url)
               return true
            }
         }

         /**
          * notifies the view model that the page has finished loading
          */
         override
         fun onPageFinished(view: WebView?, url: String?) {
            // Posting true fires the observer above, which hides pbDetails and shows
            // llMakeVisAfterLoad.
            viewModel.isPageLoaded.postValue(true)
            super.onPageFinished(view, url)
         }

      }

      with(wvContent.settings) {
         setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN)
         javaScriptEnabled = true
         // Together with useWideViewPort, this zooms the page out to fit the screen width.
         loadWithOverviewMode = true
         useWideViewPort = true
      }
      webViewCanGoBackKeyListener(wvContent)
      // The inline styles shrink images to the view width and enlarge the text, e.g. 2.4em is
      // 38.4px at a 16px base.
      wvContent.loadDataWithBaseURL(
         null,
         "<style>img{display: inline;height: auto;max-width: 100%;}</style>" +
                 "<style>html{font-size: 2.4em; word-wrap: break-word}</style>" + detailedObj?.content,
         "text/html",
         "utf-8",
         null
      )

      if (detailedObj?.usingTo?.isNotEmpty()!!) {
         requireView().findViewById<LinearLayout>(R.id.linearLayoutRelatedItem).visibility = VISIBLE
         val recAdapter = RelatedItemsAdapter(detailedObj!!.usingTo.toMutableList(), activity!!)
         requireView().findViewById<RecyclerView>(R.id.rvRelatedItems).layoutManager =
            GridLayoutManager(context!!, 2)
         requireView().findViewById<RecyclerView>(R.id.rvRelatedItems).adapter = recAdapter
      }


   }

   override fun onDestroy() {
      super.onDestroy()
      // The shared flag is left true when this fragment goes away, since the view model lives on
      // with the activity.
      viewModel.isPageLoaded.postValue(true)
      backArrow?.visibility = GONE
   }


   companion object {
      const val TAG = "topicsInfoItemDetails"

      @JvmStatic
      fun newInstance(details: Serializable) =
         TopicsInfoItemDetailsFragment().apply {
            arguments = Bundle().apply {
               putSerializable(DETAILED_OBJ, details)
            }
         }
   }
}
