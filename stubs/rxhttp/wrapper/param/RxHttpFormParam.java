// Stands in for RxHttp's RxHttpFormParam: the form-POST flavour of RxHttp.
package rxhttp.wrapper.param;

public class RxHttpFormParam extends RxHttp {
    RxHttpFormParam(String url) {
        super(url, true);
    }

    @Override
    public RxHttpFormParam add(String key, Object value) {
        super.add(key, value);
        return this;
    }
}
