/*
 * Helpers that turn social insurance detail columns into an export layout. mergeColumnEntity first
 * adds a column for each dynamic insured item to the caller's column map, building each through
 * convertDynamicItemToColumnEntity. sortColumns then takes the same map and returns the export
 * order. Both methods change the map they are given, so calling sortColumns before merging would
 * leave the dynamic columns out.
 */
package kd.sit.hcsi.business.cal.export;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.sdk.sit.hcsi.common.entity.cal.InsuredStandard;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.sitbp.business.helper.listpage.ColumnEntity;
import kd.sit.sitbp.common.enums.SitDataTypeEnum;

/**
 * 社保明细列表导出辅助类
 */
public class ExportDetailHelper {

    /**
     * 从默认的已经拍好序的列名map中，根据用户的列顺序map和列是否显示map把顺序排好，并删除显示项为假的列
     *
     * @param columnEntityGroupByListFieldKey 原始的列的map
     * @param userListColumnsVisibleMap       用户列自定义顺序map
     * @return 排好序的列
     */
    public static List<ColumnEntity> sortColumns(Map<String, ColumnEntity> columnEntityGroupByListFieldKey, Map<String, Boolean> userListColumnsVisibleMap) {
        // The result is built from the caller's map by removing entries, so the map is left
        // holding only the columns that were never placed. For example, columns {fseq, a, b, c}
        // with user map {b: true, a: false} give [fseq, b, c], and the map ends up empty.
        List<ColumnEntity> sortedColumns = new ArrayList<>(userListColumnsVisibleMap.size());

        // 按照用户顺序map的顺序来给列排序，同时把不显示的列删除掉
        ColumnEntity columnEntity = columnEntityGroupByListFieldKey.get("fseq");
        // The fseq column always goes first when it exists, whatever the user map says; it is
        // removed so it is not added again at the end.
        if (columnEntity != null) {
            sortedColumns.add(columnEntity);
            columnEntityGroupByListFieldKey.remove("fseq");
        }

        for (Map.Entry<String, Boolean> entry : userListColumnsVisibleMap.entrySet()) {
            String fieldKey = entry.getKey();
            // The column is removed even when it is hidden, so a column marked false is dropped
            // for good instead of being appended with the leftovers.
            columnEntity = columnEntityGroupByListFieldKey.remove(fieldKey);
            if (columnEntity != null && Boolean.TRUE.equals(entry.getValue())) {
                sortedColumns.add(columnEntity);
            }
        }

        // 这里直接把剩下的列全部加入
        sortedColumns.addAll(columnEntityGroupByListFieldKey.values());
        // Columns the user map never mentions keep the iteration order of the given map and follow
        // the user-ordered ones.
        return sortedColumns;
    }

    /**
     * 把动态增加的项目，转为表格列
     *
     * @param columnEntityGroupByListFieldKey 原始的列的map
     * @param insuranceItemDtos               动态增加的项目
     * @return 合并后的列的map
     */
    public static Map<String, ColumnEntity> mergeColumnEntity(Map<String, ColumnEntity> columnEntityGroupByListFieldKey, List<InsuredStandard> insuranceItemDtos) {

        // A null item list leaves the map unchanged; an item whose key already exists replaces the
        // existing column.
        Optional.ofNullable(insuranceItemDtos).ifPresent(items -> items.stream()
                .map(ExportDetailHelper::convertDynamicItemToColumnEntity)
                // 如果列名有数据，覆盖原始的
                .forEach(columnEntity -> columnEntityGroupByListFieldKey.put(columnEntity.getListFieldKey(), columnEntity)));
        return columnEntityGroupByListFieldKey;
    }


    /**
     * The key comes from SocialInsuranceCalHelper.getColumnKey, so it matches the key used
     * elsewhere for the same item; the data type is looked up from the item's data type id; the
     * scale is copied from the standard.
     */
    public static ColumnEntity convertDynamicItemToColumnEntity(InsuredStandard insuredStandard) {
        ColumnEntity columnEntity = new ColumnEntity();
        columnEntity.setListFieldKey(SocialInsuranceCalHelper.getColumnKey(insuredStandard));

        columnEntity.setListFieldName(insuredStandard.getInsuredItemName());
        Long dataTypeId = insuredStandard.getDataTypeId();
        columnEntity.setDataType(SitDataTypeEnum.getEnumById(dataTypeId).getDataType());
        columnEntity.setDisplayFormatString("0");
        columnEntity.setComboListColumn(Boolean.FALSE);
        columnEntity.setScale(insuredStandard.getScale());
        return columnEntity;
    }
}
