/*
 * Declares the two abstract halves of the mine tab: a presenter base bound to its view type and to
 * MineRequest, and a view base that holds its fragment. Neither has behaviour here; concrete
 * subclasses implement both sides.
 */
package com.learn.touch.mine;

import com.learn.touch.app.BaseView;
import com.learn.touch.app.PresenterActivity;
import com.learn.touch.city.model.City;

/**
 * Pairs the mine tab with the view that draws it. The view calls the fragment's actions from its
 * click handlers; the fragment refreshes the view when user info or the city changes.
 */
public class MineContract {

    /**
     * The type arguments tie this presenter to MineViewBase and MineRequest, so each side works
     * with the other's concrete type.
     */
    abstract static class MineFragmentBase extends PresenterActivity<MineViewBase, MineRequest> {

        public abstract void openCitySelect();

        public abstract void openLogin();

        public abstract void logout();

        public abstract void openFeedback();

        public abstract void openValidate();

        public abstract void checkUpdate();

        public abstract void openDebug();

        public abstract void openTopicsType3();

        public abstract void openTopicsType4();

        public abstract void openCommonHelp();

        public abstract void openSettings();
    }

    abstract static class MineViewBase extends BaseView<MineFragmentBase> {

        /**
         * The fragment is passed to BaseView so the view can call back into it.
         */
        public MineViewBase(MineFragmentBase fragment) {
            super(fragment);
        }

        public abstract void refreshView();

        public abstract void onCityChanged(City city);
    }
}
