/*
 * A leanback guided step shown after a failed login. It explains the account's state from the
 * stored user info and offers Retry, Login and a Contact menu. The Guidance returned by
 * onCreateGuidance is left empty, because the custom stylist fills its own layout from the lazy
 * title, breadCrumb, description and drawable properties. Clicks on top-level actions are routed
 * by id: Retry replaces the content with a fresh LoginFragment and closes the guided steps, and
 * Login stacks SplashLoginFragment on top. The Website and Support sub-actions launch outside
 * intents inside tryWithCatch and report themselves handled.
 */
package com.meltaren.tv.splash

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v17.leanback.app.GuidedStepSupportFragment
import android.support.v17.leanback.widget.GuidanceStylist
import android.support.v17.leanback.widget.GuidedAction
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.meltaren.R
import com.meltaren.common.Utils
import com.meltaren.common.formatToPattern
import com.meltaren.common.fromHtml
import com.meltaren.common.tryWithCatch
import com.meltaren.data.UserInfo

class SplashFragment : GuidedStepSupportFragment() {
    /**
     * Loaded on first use, when the stylist builds the breadcrumb and description.
     */
    val user: UserInfo by lazy {
        Utils.getUserInfo()
    }

    val title: String by lazy {
        getString(R.string.app_name)
    }

    val drawable by lazy {
        resources.getDrawable(R.drawable.logo)
    }

    /**
     * The "Expired" check here ignores case. expDate is multiplied by 1000, so it is taken as
     * seconds: 86400 becomes 86400000 ms. The pattern "hh:mm a" gives a 12-hour clock with an
     * AM/PM marker. The format string receives username, password and date in that order.
     */
    val description: String by lazy {
        if (user.status.equals("Expired", true)) {
            String.format(
                getString(R.string.account_expired_2),
                user.username,
                user.password,
                formatToPattern(user.expDate * 1000, "dd/MM/yyyy hh:mm a")
            )
        } else {
            getString(R.string.welcome_message,getString(R.string.app_name))
        }
    }

    /**
     * If either credential is empty, the result is no_sub_found. Otherwise the status is matched
     * exactly: "Disabled" gives account_blocked, "Expired" gives account_expired, and any other
     * value, including "Active", gives login_failed.
     */
    val breadCrumb: String by lazy {
        if (user.username.isNotEmpty() && user.password.isNotEmpty()) {
            if (user.status == "Disabled") {
                getString(R.string.account_blocked)
            } else if (user.status == "Expired") {
                getString(R.string.account_expired)
            } else {
                getString(R.string.login_failed)
            }
        } else {
            getString(R.string.no_sub_found)
        }
    }

    override fun onCreateGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance {
        // The texts are left empty because the stylist below never reads this Guidance.
        return GuidanceStylist.Guidance("", "", "", null)
    }

    override fun onProvideTheme(): Int {
        return R.style.GuidedStepTheme
    }

    override fun onCreateGuidanceStylist(): GuidanceStylist {
        return object : GuidanceStylist() {
            /**
             * The stylist inflates guided_step instead of the default guidance view, and passes
             * each text through fromHtml so string resources may carry markup. The fragment's
             * title is reached with this@SplashFragment because the local title view shadows it.
             */
            override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, guidance: Guidance?): View {
                val layout = inflater.inflate(R.layout.guided_step, container, false)
                val title = layout.findViewById<TextView>(R.id.guidance_title)
                val icon = layout.findViewById<ImageView>(R.id.guidance_icon)
                val breadcrumb = layout.findViewById<TextView>(R.id.guidance_breadcrumb)
                val desc = layout.findViewById<TextView>(R.id.guidance_description)
                title.text = fromHtml(this@SplashFragment.title)
                breadcrumb.text = fromHtml(breadCrumb)
                desc.text = fromHtml(description)
                icon.setImageDrawable(drawable)
                return layout
            }
        }
    }

    /**
     * Ids 1 and 2 are handled in onGuidedActionClicked, and ids 3 and 4, being sub-actions, in
     * onSubGuidedActionClicked.
     */
    override fun onCreateActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
        actions.add(
            GuidedAction
                .Builder(context)
                .title("Retry")
                .id(1)
                .description("Retry with current details")
                .build()
        )
        actions.add(
            GuidedAction
                .Builder(context)
                .title("Login")
                .id(2)
                .description("Login if you got a subscription already")
                .build()
        )


        // Its id, NO_ID, matches neither click handler, so selecting it only expands the
        // Website and Support sub-actions.
        actions.add(
            GuidedAction.Builder(context)
                .title("Contact US")
                .clickAction(GuidedAction.NO_ID)
                .description(getString(R.string.contact_us_for_3_day))
                .subActions(
                    arrayListOf(
                        GuidedAction
                            .Builder(context)
                            .title("Website")
                            .description(getString(R.string.visit_our_website))
                            .id(3)
                            .build(),
                        GuidedAction
                            .Builder(context)
                            .title("Support")
                            .description(getString(R.string.contact_support))
                            .id(4)
                            .build()
                    )
                ).build()
        )
    }

    override fun onGuidedActionClicked(action: GuidedAction?) {
        action?.also {
            // The login form is added as another guided step over this one, so this step stays in
            // place beneath it.
            if (it.id == 2L) {
                add(fragmentManager, SplashLoginFragment())
            } else if (it.id == 1L) {
                // A new LoginFragment starts another login from the stored credentials as soon as
                // its view is created. finishGuidedStepSupportFragments then removes this step so
                // the login screen shows.
                fragmentManager
                    ?.beginTransaction()
                    ?.replace(R.id.content, LoginFragment())
                    ?.commit()
                finishGuidedStepSupportFragments()
            }
        }
    }

    override fun onSubGuidedActionClicked(action: GuidedAction?): Boolean {
        // The method returns true only for ids 3 and 4, which tells leanback the sub-action was
        // handled so the sub-action list can collapse.
        var clicked = false
        action?.also {
            when (it.id) {
                3L -> {
                    clicked = true
                    // A TV may have no browser or mail app: then nothing opens, and the address
                    // stays in the action's description.
                    tryWithCatch { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.website)))) }
                }
                4L -> {
                    clicked = true
                    // Without a support address, fall back to the website
                    if (getString(R.string.email).isBlank()) {
                        tryWithCatch { startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(getString(R.string.website))
                            )
                        ) }
                    } else {
                        // ACTION_SEND with an EXTRA_EMAIL array fills in the recipient, and the
                        // "text/plain" type matches apps that send plain text.
                        Intent(Intent.ACTION_SEND).apply {
                            putExtra(Intent.EXTRA_EMAIL, arrayOf(getString(R.string.email)))
                            type = "text/plain"
                        }.let { intent -> tryWithCatch { startActivity(intent) } }
                    }
                }
            }
        }
        return clicked
    }
}
