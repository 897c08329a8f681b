/*
 * Subclasses supply the binding through getViewBinding and override only the hooks they need. The
 * binding field stays set after onCreateView, so those hooks can read the views through it.
 */
package com.chat.base.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewbinding.ViewBinding;

/**
 * Fragment base: the binding is the view, then initView, initListener and initData run once it
 * is created.
 */
public abstract class WKBaseFragment<VB extends ViewBinding> extends Fragment {
    protected VB wkVBinding;

    protected abstract VB getViewBinding();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // getViewBinding is called on each onCreateView, so a recreated view gets a fresh binding.
        // The inflater and container are not passed to it, so the subclass inflates on its own.
        wkVBinding = getViewBinding();
        return wkVBinding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The hooks run after the superclass call, so views exist before listeners attach and data
        // loads.
        initView();
        initListener();
        initData();
    }

    protected void initView() {
    }

    protected void initListener() {
    }

    protected void initData() {
    }
}
