/*
 * Holds one position read from JSON and, through its JsonAdapter factory, links each variant back
 * to it after reading. Writing passes straight to Gson's default adapter. Reading lets that
 * adapter build the position and its variants first, then sets every variant's parent, because the
 * parent link is skipped on writing and so is absent from the data.
 */
package bd.dbentities.io.iae.gson;

import java.io.IOException;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

/**
 * One called position of a sample (a VCF record): its chromosome, call quality, FILTER tags, the
 * sample's genotype there and the variants (one per alternate allele). Variants read with it know
 * it as their parent.
 */
@JsonAdapter(IAEPosition.ParentLinkingFactory.class)
public class IAEPosition {

    private String chromosome;
    private Double quality;
    private List<String> filters;
    private IAESample sample;
    private List<IAEVariant> variants;

    public String getChromosome() {
        return chromosome;
    }

    public Double getQuality() {
        return quality;
    }

    /** The FILTER tags as called; null when the record has none. */
    public List<String> getFilters() {
        return filters;
    }

    public IAESample getSample() {
        return sample;
    }

    public List<IAEVariant> getVariants() {
        return variants;
    }

    static class ParentLinkingFactory implements TypeAdapterFactory {

        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            // getDelegateAdapter skips this factory, so the default reflective adapter does the
            // work and the factory does not call itself again.
            TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
            return new TypeAdapter<T>() {
                @Override
                public void write(JsonWriter out, T value) throws IOException {
                    delegate.write(out, value);
                }

                @Override
                public T read(JsonReader in) throws IOException {
                    T value = delegate.read(in);
                    // A JSON null, or a position without variants, is returned as read.
                    if (value != null && ((IAEPosition) value).variants != null) {
                        for (IAEVariant variant : ((IAEPosition) value).variants) {
                            // This runs after the whole position is built, so each variant gets
                            // the finished position.
                            variant.setParent((IAEPosition) value);
                        }
                    }
                    return value;
                }
            };
        }
    }
}
