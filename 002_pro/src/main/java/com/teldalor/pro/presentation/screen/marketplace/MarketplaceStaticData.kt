/*
 * Supplies the marketplace screen's fixed catalog content: one list of hero banners and four lists
 * of app cards. Each list comes from its own internal function, which builds new objects with
 * listOf on every call. No function takes input, reads state or calls another, so they can be
 * called in any order. Badges, publisher lines, descriptions, rating counts and download counts
 * come from AppStrings. App names, two-letter icon initials, most version tags, and the hyphenated
 * package and publisher slugs are literal strings. The same app can appear in several card lists
 * with matching name, slug and icon, while its badge may differ from list to list.
 */
package com.teldalor.pro.presentation.screen.marketplace

import strings.AppStrings

/**
 * Returns three banners in a fixed order, and nothing here sorts or filters them. Each banner's
 * title, iconText and tone match that app's card elsewhere in this file: Flow Render Pro uses FR
 * and Primary, DataSync Hub uses DS and Secondary, and SmartMail AI uses SM and Tertiary. So a
 * banner and its card show the same initials and tone. The SmartMail AI description is the same
 * string its card in marketplaceNewCards carries.
 */
internal fun marketplaceHeroBanners(): List<HeroBanner> =
    listOf(
        HeroBanner(
            badge = AppStrings.ui_today_s_recommendation,
            eyebrow = AppStrings.ui_editor_s_picks,
            title = "Flow Render Pro",
            subtitle = AppStrings.ui_great_helper_teams_automate_tasks,
            description =
                AppStrings.ui_repeated_work_can_organized_into_fixed_process_team_use,
            iconText = "FR",
            tone = MarketplaceVisualTone.Primary,
        ),
        HeroBanner(
            badge = AppStrings.ui_everyone_using_it,
            eyebrow = AppStrings.ui_popular_recommendations,
            title = "DataSync Hub",
            subtitle = AppStrings.ui_keep_data_consistent_across_multiple_locations,
            description =
                AppStrings.ui_help_you_keep_data_different_places_synchronized_reduce_trouble,
            iconText = "DS",
            tone = MarketplaceVisualTone.Secondary,
        ),
        HeroBanner(
            badge = AppStrings.ui_new_arrival,
            eyebrow = AppStrings.ui_new_products_shelves,
            title = "SmartMail AI",
            subtitle = AppStrings.ui_process_email_faster,
            description =
                AppStrings.ui_it_helps_you_draft_reply_based_content_email_can,
            iconText = "SM",
            tone = MarketplaceVisualTone.Tertiary,
        ),
    )

/**
 * Returns three cards in the order written, with ratings 4.9, 4.8 and 4.7. Rating, review and
 * download values are display strings, not numbers, so code that sorts or compares them must parse
 * them first. packageNameText is unique within this list, as in every list in this file, but the
 * same slug recurs across lists, so it cannot key items across sections. badgeTone and iconTone
 * are separate fields, though here each card uses one tone for both.
 */
internal fun marketplaceFeaturedCards(): List<MarketplaceStaticCardUi> =
    listOf(
        MarketplaceStaticCardUi(
            appName = "Flow Render Pro",
            publisherName = AppStrings.ui_flow_labs_automation,
            description =
                AppStrings.ui_organize_repetitive_tasks_into_clear_processes_reuse_commonly_used,
            ratingText = "4.9",
            reviewsText = AppStrings.ui_128_ratings,
            statsText = AppStrings.ui_12_4k_downloads,
            versionText = "v2.8.1",
            packageNameText = "flow-render-pro",
            publisherText = "flow-labs",
            badgeText = AppStrings.ui_passed_inspection,
            badgeTone = MarketplaceVisualTone.Primary,
            iconText = "FR",
            iconTone = MarketplaceVisualTone.Primary,
        ),
        MarketplaceStaticCardUi(
            appName = "DataSync Hub",
            publisherName = AppStrings.ui_datacore_data_synchronization,
            description =
                AppStrings.ui_keep_multiple_data_consistent_reduce_repeated_entry_manual_verification,
            ratingText = "4.8",
            reviewsText = AppStrings.ui_96_ratings,
            statsText = AppStrings.ui_9_8k_downloads,
            versionText = "v1.9.4",
            packageNameText = "data-sync-hub",
            publisherText = "datacore-labs",
            badgeText = AppStrings.ui_pay,
            badgeTone = MarketplaceVisualTone.Secondary,
            iconText = "DS",
            iconTone = MarketplaceVisualTone.Secondary,
        ),
        MarketplaceStaticCardUi(
            appName = "Ops Insight Lite",
            publisherName = AppStrings.ui_ops_team_run_reminders,
            description =
                AppStrings.ui_centrally_view_errors_slowdowns_online_changes_facilitate_daily_inspections,
            ratingText = "4.7",
            reviewsText = AppStrings.ui_61_ratings,
            statsText = AppStrings.ui_6_3k_downloads,
            versionText = "v1.4.2",
            packageNameText = "ops-insight-lite",
            publisherText = "ops-team-17",
            badgeText = AppStrings.ui_latest_updates,
            badgeTone = MarketplaceVisualTone.Tertiary,
            iconText = "OI",
            iconTone = MarketplaceVisualTone.Tertiary,
        ),
    )

/**
 * Returns two cards from inboxworks and inboxworks-labs, each with Tertiary badge and icon tones
 * but a different badge string key. The version tags v1.0.0 and v0.9.8 are plain literals that
 * nothing here compares or checks.
 */
internal fun marketplaceNewCards(): List<MarketplaceStaticCardUi> =
    listOf(
        MarketplaceStaticCardUi(
            appName = "SmartMail AI",
            publisherName = AppStrings.ui_inboxworks_intelligent_assistant,
            description =
                AppStrings.ui_it_helps_you_draft_reply_based_content_email_can,
            ratingText = "4.8",
            reviewsText = AppStrings.ui_54_ratings,
            statsText = AppStrings.ui_4_1k_downloads,
            versionText = "v1.0.0",
            packageNameText = "smartmail-ai",
            publisherText = "inboxworks",
            badgeText = AppStrings.ui_new_product,
            badgeTone = MarketplaceVisualTone.Tertiary,
            iconText = "SM",
            iconTone = MarketplaceVisualTone.Tertiary,
        ),
        MarketplaceStaticCardUi(
            appName = "Mail Focus",
            publisherName = AppStrings.ui_inboxworks_mail,
            description =
                AppStrings.ui_automatically_organize_emails_remind_important_messages_keep_your_inbox,
            ratingText = "4.7",
            reviewsText = AppStrings.ui_31_ratings,
            statsText = AppStrings.ui_2_2k_downloads,
            versionText = "v0.9.8",
            packageNameText = "mail-focus",
            publisherText = "inboxworks-labs",
            badgeText = AppStrings.ui_new_product_launch,
            badgeTone = MarketplaceVisualTone.Tertiary,
            iconText = "MF",
            iconTone = MarketplaceVisualTone.Tertiary,
        ),
    )

/**
 * The entries are not in rating order: Ops Insight Lite at 4.7 comes before Flow Render Pro at
 * 4.9, so the order as written is the display order. Ops Insight Lite pairs a Secondary badge with
 * a Tertiary icon here, which shows that the two tones vary independently. Its badge also differs
 * from its entry in marketplaceFeaturedCards, while every other field matches.
 */
internal fun marketplaceTrendCards(): List<MarketplaceStaticCardUi> =
    listOf(
        MarketplaceStaticCardUi(
            appName = "Ops Insight Lite",
            publisherName = AppStrings.ui_ops_team_run_reminders,
            description =
                AppStrings.ui_centrally_view_errors_slowdowns_online_changes_facilitate_daily_inspections,
            ratingText = "4.7",
            reviewsText = AppStrings.ui_61_ratings,
            statsText = AppStrings.ui_6_3k_downloads,
            versionText = "v1.4.2",
            packageNameText = "ops-insight-lite",
            publisherText = "ops-team-17",
            badgeText = AppStrings.ui_pay,
            badgeTone = MarketplaceVisualTone.Secondary,
            iconText = "OI",
            iconTone = MarketplaceVisualTone.Tertiary,
        ),
        MarketplaceStaticCardUi(
            appName = "Flow Render Pro",
            publisherName = AppStrings.ui_flow_labs_automation,
            description =
                AppStrings.ui_organize_repetitive_tasks_into_clear_processes_reuse_commonly_used,
            ratingText = "4.9",
            reviewsText = AppStrings.ui_128_ratings,
            statsText = AppStrings.ui_12_4k_downloads,
            versionText = "v2.8.1",
            packageNameText = "flow-render-pro",
            publisherText = "flow-labs",
            badgeText = AppStrings.ui_passed_inspection,
            badgeTone = MarketplaceVisualTone.Primary,
            iconText = "FR",
            iconTone = MarketplaceVisualTone.Primary,
        ),
    )

/**
 * Secure Form Kit is the only card whose versionText comes from AppStrings instead of a literal
 * v-prefixed tag. The second entry is identical, field for field, to the Flow Render Pro cards in
 * the featured and trend lists.
 */
internal fun marketplaceFreeCards(): List<MarketplaceStaticCardUi> =
    listOf(
        MarketplaceStaticCardUi(
            appName = "Secure Form Kit",
            publisherName = AppStrings.ui_formify_studio_form,
            description =
                AppStrings.ui_form_automatically_checks_content_retains_draft_which_suitable_collaborative,
            ratingText = "4.8",
            reviewsText = AppStrings.ui_72_ratings,
            statsText = AppStrings.ui_8_2k_downloads,
            versionText = AppStrings.ui_stable_version_1_6_0,
            packageNameText = "secure-form-kit",
            publisherText = "formify-studio",
            badgeText = AppStrings.ui_free,
            badgeTone = MarketplaceVisualTone.Primary,
            iconText = "SF",
            iconTone = MarketplaceVisualTone.Secondary,
        ),
        MarketplaceStaticCardUi(
            appName = "Flow Render Pro",
            publisherName = AppStrings.ui_flow_labs_automation,
            description =
                AppStrings.ui_organize_repetitive_tasks_into_clear_processes_reuse_commonly_used,
            ratingText = "4.9",
            reviewsText = AppStrings.ui_128_ratings,
            statsText = AppStrings.ui_12_4k_downloads,
            versionText = "v2.8.1",
            packageNameText = "flow-render-pro",
            publisherText = "flow-labs",
            badgeText = AppStrings.ui_passed_inspection,
            badgeTone = MarketplaceVisualTone.Primary,
            iconText = "FR",
            iconTone = MarketplaceVisualTone.Primary,
        ),
    )
