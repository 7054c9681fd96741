/*
 * Adapter turns each catalog row into a map keyed by column name, and BinaryReader builds a
 * smaller map for a product binary and for each selected assembly product. Both pass the map to
 * dataProduct, which calls DataProduct's constructor by reflection and draws the arguments from
 * COLUMNS by position. COLUMNS must therefore list names in exactly the order of that
 * constructor's parameters.
 */
package com.branotor.VisualCommerceCPP;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Map;

/**
 * A product: its record, and for a product binary also its virtual product and assemblies (both
 * null for a catalog row).
 */
public final class Product {
    /** The catalog column of each DataProduct constructor argument, in order. */
    static final String[] COLUMNS = ("client_id product_id client_product_id client_sku virtual_product_vcn name descr"
            + " price product_type state popularity dimensions color buyable mfr_number mfr_color sq_footage"
            + " price_per_sq_foot brand finish url rating def_attr_name1 def_attr_value1 def_action_id1"
            + " def_attr_metadata1 def_attr_name2 def_attr_value2 def_action_id2 def_attr_metadata2 def_attr_name3"
            + " def_attr_value3 def_action_id3 def_attr_metadata3 def_attr_name4 def_attr_value4 def_action_id4"
            + " def_attr_metadata4 def_attr_name5 def_attr_value5 def_action_id5 def_attr_metadata5 def_attr_name6"
            + " def_attr_value6 def_action_id6 def_attr_metadata6 length width height approved_platforms"
            + " target_platforms r_model_space_bounds_center_x r_model_space_bounds_center_y"
            + " r_model_space_bounds_center_z r_model_space_bounds_size_x r_model_space_bounds_size_y"
            + " r_model_space_bounds_size_z model_space_bounds_delta_x_positive model_space_bounds_delta_x_negative"
            + " model_space_bounds_delta_y_positive model_space_bounds_delta_y_negative"
            + " model_space_bounds_delta_z_positive model_space_bounds_delta_z_negative r_mac r_compose_surface_id"
            + " include_in_bounds_calc is_ar_compatible is_searchable").split(" ");

    /**
     * virtualProduct and productAssemblies are null for catalog rows and for the selected products
     * BinaryReader creates for assemblies.
     */
    private final DataProduct dataProduct;
    private final VirtualProduct virtualProduct;
    private final ArrayList<ProductAssembly> productAssemblies;

    Product(DataProduct dataProduct, VirtualProduct virtualProduct, ArrayList<ProductAssembly> productAssemblies) {
        this.dataProduct = dataProduct;
        this.virtualProduct = virtualProduct;
        this.productAssemblies = productAssemblies;
    }

    public DataProduct getDataProduct() {
        return dataProduct;
    }

    public VirtualProduct getVirtualProduct() {
        return virtualProduct;
    }

    public ArrayList<ProductAssembly> getProductAssemblies() {
        return productAssemblies;
    }

    /**
     * A DataProduct from values keyed by column name: numbers and text are converted to each
     * argument's type (a boolean is a non-zero number or "true"); missing values give null, 0 or false.
     */
    static DataProduct dataProduct(Map<String, Object> values) {
        // Takes the first public constructor, which must have no more parameters than COLUMNS has
        // names, or COLUMNS[i] goes out of range.
        Constructor<?> constructor = DataProduct.class.getConstructors()[0];
        Class<?>[] types = constructor.getParameterTypes();
        Object[] arguments = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            // A column absent from the map, or SQL NULL from the catalog, yields null here and
            // therefore the default below.
            Object value = values.get(COLUMNS[i]);
            String text = value == null ? null : value.toString();
            // Worked values: a Long 1 becomes the text "1", so a boolean parameter gets true,
            // while "0" or "abc" gives false. A Double 3.7 gives (int) 3.7 = 3 for an int
            // parameter. Every other parameter type receives a float.
            if (types[i] == String.class) arguments[i] = text;
            else if (types[i] == boolean.class) arguments[i] = text != null && (text.equals("true") || number(text) != 0);
            else if (types[i] == int.class) arguments[i] = (int) number(text);
            else arguments[i] = (float) number(text);
        }
        // Checked reflection failures are wrapped unchecked, so callers such as Adapter and
        // BinaryReader need not declare them.
        try {
            return (DataProduct) constructor.newInstance(arguments);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Null or non-numeric text counts as 0, so a malformed value falls back to a default instead
     * of failing the whole row.
     */
    private static double number(String text) {
        try {
            return text == null ? 0 : Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
