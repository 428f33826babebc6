// Stands in for FragNav's FragNavTransactionOptions (com.ncapdevi.fragnav), not served here:
// the transition and state-loss choice of one FragNavController transaction, made by a builder.
package com.ncapdevi.fragnav

import androidx.fragment.app.FragmentTransaction

class FragNavTransactionOptions private constructor(val transition: Int, val allowStateLoss: Boolean) {

    class Builder {
        private var transition = FragmentTransaction.TRANSIT_NONE
        private var allowStateLoss = false

        fun transition(transition: Int): Builder = apply { this.transition = transition }

        fun setTransition(transition: Int): Builder = transition(transition)

        fun allowStateLoss(allow: Boolean): Builder = apply { allowStateLoss = allow }

        fun build() = FragNavTransactionOptions(transition, allowStateLoss)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}
