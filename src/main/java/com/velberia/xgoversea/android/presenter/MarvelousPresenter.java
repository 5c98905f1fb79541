/*
 * Runs MarvelousModel's bind request on the io scheduler and reports the outcome to a
 * MarvelousListener on the Android main thread. The isBinding flag allows one request at a time:
 * getBind sets it before subscribing, and both onSuccess and onError clear it. Each subscription's
 * Disposable goes into the presenter's CompositeDisposable.
 */
package com.velberia.xgoversea.android.presenter;

import com.velberia.xgoversea.android.listener.MarvelousListener;
import com.velberia.xgoversea.android.model.MarvelousModel;
import com.velberia.xgoversea.android.network.base.ErrorResponse;
import com.velberia.xgoversea.android.network.entity.MarvelousUserData;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class MarvelousPresenter {
    private MarvelousListener listener;
    private CompositeDisposable compositeDisposable;
    private MarvelousModel model;
    /**
     * While true, further getBind calls return at once and send nothing.
     */
    private boolean isBinding = false;

    public MarvelousPresenter(MarvelousListener l){
        listener = l;
        model = new MarvelousModel();
        compositeDisposable = new CompositeDisposable();
    }

    public void getBind(String accessToken,String appIdToken,String userName){
        if (isBinding){
            return;
        }
        isBinding = true;
        Single<MarvelousUserData> responseSingle = model.getBind(accessToken,appIdToken,userName);
        responseSingle.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<MarvelousUserData>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        compositeDisposable.add(d);
                    }

                    @Override
                    public void onSuccess(MarvelousUserData response) {
                        // Cleared before the listener check, so a null listener does not block
                        // later binds.
                        isBinding = false;
                        if (listener == null){
                            return;
                        }
                        // A reply that arrives but fails isSuccess is still reported as a failure,
                        // with the reply's own code and msg.
                        if (response.isSuccess()){
                            listener.onMarLoginSuccess(response);
                        }else{
                            listener.onMarLoginFailed(response.code,response.msg);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        isBinding = false;
                        if (listener == null){
                            return;
                        }
                        // ErrorResponse carries its own code and message; any other Throwable is
                        // reported as code 500 with getMessage(), which may be null.
                        if (e instanceof ErrorResponse){
                            ErrorResponse errorResponse = (ErrorResponse)e;
                            listener.onMarLoginFailed(errorResponse.code,errorResponse.message);
                        }else{
                            listener.onMarLoginFailed(500,e.getMessage());
                        }
                    }
                });
    }
}
