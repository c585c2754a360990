/*
 * Binds the views of a phone player layout to fields of a PhonePlayerFragment and routes clicks on
 * fifteen views to its handler methods. The constructor looks up each view by id in the given
 * source view. Where the fragment has a matching field, it stores the view there, and it keeps a
 * private reference to every clickable view. unbind may be called at most once, after
 * construction. It clears the fragment's eight view fields and removes every click listener, so
 * the views stop referencing the fragment.
 */
package com.garrorel.pcradio.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garrorel.pcradiopd.R;

public class PhonePlayerFragment_ViewBinding implements Unbinder {
  /**
   * Fragment that receives the bound views; unbind sets it to null, and that null is how a second
   * unbind call is detected.
   */
  private PhonePlayerFragment target;

  /**
   * Each of these views is kept only so unbind can detach its click listener, including the views
   * that have no matching field on the fragment.
   */
  private View btnPlayView;
  private View tvSongView;
  private View btnQualityView;
  private View btnFavoritesView;
  private View btnNextStationView;
  private View btnPrevStationView;
  private View btnTimerView;
  private View btnCountriesView;
  private View btnYoutubeView;
  private View btnCopySongView;
  private View btnSearchSongView;
  private View btnSongMenuView;
  private View btnLowView;
  private View btnMedView;
  private View btnHiView;

  /**
   * Must run on the UI thread. Every lookup is required: if an id is missing from source, or a
   * view is not of the requested type, the Butter Knife helper throws, and the quoted text names
   * the field or method in the error message.
   */
  @UiThread
  public PhonePlayerFragment_ViewBinding(final PhonePlayerFragment target, View source) {
    this.target = target;

    // Reused for each clickable view: it holds the found view just long enough to cast it, save it
    // for unbind and attach its listener.
    View view;
    target.ivImage = Utils.findRequiredViewAsType(source, R.id.ivImage, "field 'ivImage'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.btnPlay, "field 'btnPlay' and method 'btnPlayClick'");
    target.btnPlay = Utils.castView(view, R.id.btnPlay, "field 'btnPlay'", ImageButton.class);
    btnPlayView = view;
    // DebouncingOnClickListener ignores clicks that arrive in quick succession, so a fast double
    // tap on play triggers btnPlayClick once rather than twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.btnPlayClick();
      }
    });
    // The channel group list and the channel grid get only field bindings; no listener is attached
    // to them here.
    target.lvChannelsGroup = Utils.findRequiredViewAsType(source, R.id.lvChannelsGroup, "field 'lvChannelsGroup'", ExpandableListView.class);
    target.lvChannelsList = Utils.findRequiredViewAsType(source, R.id.lvChannelsList, "field 'lvChannelsList'", GridView.class);
    view = Utils.findRequiredView(source, R.id.tvSong, "field 'tvSong' and method 'btnSongViewClick'");
    target.tvSong = Utils.castView(view, R.id.tvSong, "field 'tvSong'", TextView.class);
    tvSongView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.btnSongViewClick();
      }
    });
    // qualityChooser is bound as a plain View with no cast, so a view of any type with this id is
    // accepted.
    target.qualityChooser = Utils.findRequiredView(source, R.id.llQualityChooser, "field 'qualityChooser'");
    view = Utils.findRequiredView(source, R.id.btnQuality, "field 'btnQuality' and method 'btnQualityClick'");
    target.btnQuality = Utils.castView(view, R.id.btnQuality, "field 'btnQuality'", ImageButton.class);
    btnQualityView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.btnQualityClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnFavorites, "field 'btnFavorites' and method 'btnFavoritesClick'");
    target.btnFavorites = Utils.castView(view, R.id.btnFavorites, "field 'btnFavorites'", ImageButton.class);
    btnFavoritesView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.btnFavoritesClick();
      }
    });
    // From here on, the views have no fragment field: only their click handlers are wired, so the
    // lookup message names the method instead of a field.
    view = Utils.findRequiredView(source, R.id.btnNextStation, "method 'btnNextStationClick'");
    btnNextStationView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.btnNextStationClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnPrevStation, "method 'btnPrevStationClick'");
    btnPrevStationView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.btnPrevStationClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnTimer, "method 'btnTimerClick'");
    btnTimerView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.btnTimerClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnCountries, "method 'btnCountriesClick'");
    btnCountriesView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.btnCountriesClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnYoutubeSong, "method 'btnYoutubeClick'");
    btnYoutubeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.btnYoutubeClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnCopySong, "method 'btnCopySongClick'");
    btnCopySongView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.btnCopySongClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnSearchSong, "method 'btnSearchSongClick'");
    btnSearchSongView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.btnSearchSongClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnSongMenu, "method 'btnSongMenuClick'");
    btnSongMenuView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.btnSongMenuClick();
      }
    });
    // The low, medium and high buttons each call their own handler; the binding does not group
    // them or keep any selection state.
    view = Utils.findRequiredView(source, R.id.btnLow, "method 'btnLowClick'");
    btnLowView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.btnLowClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnMed, "method 'btnMedClick'");
    btnMedView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.btnMedClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnHi, "method 'btnHiClick'");
    btnHiView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.btnHiClick();
      }
    });
  }

  /**
   * Throws IllegalStateException on a second call. It clears target first, then the fragment's
   * eight view fields. Each saved view then has its listener removed and its reference dropped, so
   * neither the views nor the binding keep the fragment reachable.
   */
  @Override
  @CallSuper
  public void unbind() {
    PhonePlayerFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivImage = null;
    target.btnPlay = null;
    target.lvChannelsGroup = null;
    target.lvChannelsList = null;
    target.tvSong = null;
    target.qualityChooser = null;
    target.btnQuality = null;
    target.btnFavorites = null;

    btnPlayView.setOnClickListener(null);
    btnPlayView = null;
    tvSongView.setOnClickListener(null);
    tvSongView = null;
    btnQualityView.setOnClickListener(null);
    btnQualityView = null;
    btnFavoritesView.setOnClickListener(null);
    btnFavoritesView = null;
    btnNextStationView.setOnClickListener(null);
    btnNextStationView = null;
    btnPrevStationView.setOnClickListener(null);
    btnPrevStationView = null;
    btnTimerView.setOnClickListener(null);
    btnTimerView = null;
    btnCountriesView.setOnClickListener(null);
    btnCountriesView = null;
    btnYoutubeView.setOnClickListener(null);
    btnYoutubeView = null;
    btnCopySongView.setOnClickListener(null);
    btnCopySongView = null;
    btnSearchSongView.setOnClickListener(null);
    btnSearchSongView = null;
    btnSongMenuView.setOnClickListener(null);
    btnSongMenuView = null;
    btnLowView.setOnClickListener(null);
    btnLowView = null;
    btnMedView.setOnClickListener(null);
    btnMedView = null;
    btnHiView.setOnClickListener(null);
    btnHiView = null;
  }
}
