// Stands in for FragNav's FragNavController (com.ncapdevi.fragnav), not served here: one stack of
// fragments per tab in a container of the FragmentManager. Only the top fragment of the current tab
// is attached; the others stay detached in the FragmentManager, which restores them after
// recreation, while the saved state keeps the current tab and each stack's fragment tags.
package com.ncapdevi.fragnav

import android.os.Bundle
import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

class FragNavController(private val fragmentManager: FragmentManager, @IdRes private val containerId: Int) {

    interface RootFragmentListener {
        val numberOfRootFragments: Int

        fun getRootFragment(index: Int): Fragment
    }

    var rootFragmentListener: RootFragmentListener? = null

    private val stacks = mutableListOf<MutableList<Fragment>>()
    private var currentIndex = -1
    private var tagCount = 0

    private val currentStack get() = stacks[currentIndex]

    val isRootFragment: Boolean
        get() = currentStack.size <= 1

    fun initialize(index: Int, savedInstanceState: Bundle?) {
        val listener = rootFragmentListener!!
        val saved = savedInstanceState?.getBundle(STATE)
        for (i in 0 until listener.numberOfRootFragments) {
            val tags = saved?.getStringArrayList(STACK + i).orEmpty()
            stacks.add(tags.mapNotNull { fragmentManager.findFragmentByTag(it) }.toMutableList())
        }
        if (saved == null) {
            switchTab(index, null)
        } else {
            currentIndex = saved.getInt(INDEX)
            tagCount = saved.getInt(COUNT)
        }
    }

    fun switchTab(index: Int, options: FragNavTransactionOptions?) {
        if (index == currentIndex) return
        val transaction = begin(options)
        if (currentIndex >= 0) currentStack.lastOrNull()?.let { transaction.detach(it) }
        currentIndex = index
        val top = currentStack.lastOrNull()
        if (top == null) {
            add(transaction, rootFragmentListener!!.getRootFragment(index))
        } else {
            transaction.attach(top)
        }
        commit(transaction, options)
    }

    @JvmOverloads
    fun pushFragment(fragment: Fragment, options: FragNavTransactionOptions? = null) {
        val transaction = begin(options)
        currentStack.lastOrNull()?.let { transaction.detach(it) }
        add(transaction, fragment)
        commit(transaction, options)
    }

    @JvmOverloads
    fun popFragment(options: FragNavTransactionOptions? = null) {
        // Popping the root fragment of a tab throws IllegalStateException in this stub, unlike
        // FragNav, which throws UnsupportedOperationException in that case.
        check(!isRootFragment) { "The root fragment of a tab cannot be popped" }
        val transaction = begin(options)
        transaction.remove(currentStack.removeAt(currentStack.size - 1))
        transaction.attach(currentStack.last())
        commit(transaction, options)
    }

    fun clearStack(options: FragNavTransactionOptions?) {
        if (isRootFragment) return
        val transaction = begin(options)
        while (currentStack.size > 1) transaction.remove(currentStack.removeAt(currentStack.size - 1))
        transaction.attach(currentStack.first())
        commit(transaction, options)
    }

    fun onSaveInstanceState(outState: Bundle) {
        val state = Bundle()
        state.putInt(INDEX, currentIndex)
        state.putInt(COUNT, tagCount)
        stacks.forEachIndexed { i, stack -> state.putStringArrayList(STACK + i, ArrayList(stack.map { it.tag })) }
        outState.putBundle(STATE, state)
    }

    private fun begin(options: FragNavTransactionOptions?) =
        fragmentManager.beginTransaction().setTransition(options?.transition ?: FragmentTransaction.TRANSIT_NONE)

    private fun add(transaction: FragmentTransaction, fragment: Fragment) {
        currentStack.add(fragment)
        transaction.add(containerId, fragment, "fragnav${tagCount++}")
    }

    private fun commit(transaction: FragmentTransaction, options: FragNavTransactionOptions?) {
        if (options?.allowStateLoss == true) transaction.commitAllowingStateLoss() else transaction.commit()
    }

    private companion object {
        const val STATE = "fragnav"
        const val INDEX = "index"
        const val COUNT = "count"
        const val STACK = "stack"
    }
}
