/*
 * Four stages for an offer flow, ending in Ready or Failed.
 */
package com.demo.animeplayer.ui.mine

internal enum class OfferPhase { Confirm, Downloading, Ready, Failed }
