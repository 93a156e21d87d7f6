/*
 * Orders field mappings so that each one depending on other target fields comes after them, by
 * making repeated passes over the mappings not yet placed; a pass that places none is refused.
 */
package kd.macc.faf.datasync.exec.func;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

import kd.bos.exception.KDBizException;
import kd.macc.faf.datasync.exec.data.DataSyncTransfer;

public class SyncTransferSort {

    //已排好序的字段映射，key: 目标字段名
    private final LinkedHashMap<String,DataSyncTransfer> sortMap=new LinkedHashMap<>();
    //构造器 通过构造器传入字段映射
    public SyncTransferSort(List<DataSyncTransfer> dataTransfers){
        LoopSort(dataTransfers);
    }
    /**
     * 对映射关系按照依赖其他字段情况进行排序
     * @param dataTransfers 字段映射
     */
    private void LoopSort(List<DataSyncTransfer> dataTransfers){
        //如果全部排序完成，则直接返回
        if(dataTransfers.size()==0){
            return;
        }
        //未排序的字段列表
        List<DataSyncTransfer> temp=new ArrayList<>();
        //开始排序
        for (DataSyncTransfer syncTransfer : dataTransfers) {
            // Types 1 and 3 need no other field and are placed at once. Example: for [C needs B, B
            // needs A, A is type 3], the first pass places only A, the second places B and the
            // third places C, giving A, B, C.
            if(Objects.equals(syncTransfer.getTransferType(), "1") ||
                    Objects.equals(syncTransfer.getTransferType(), "3")) {
                //不依赖其他字段，无需排序
                sortMap.put(syncTransfer.getFieldName(),syncTransfer);
            }else{
                List<String> sourceFields = syncTransfer.getSourceFields();
                //该字段的来源字段如果全部存在于sortMap,说明该字段可以执行转换，按照顺序放入sortMap,否则放入temp
                boolean hasSource=true;
                // A mapping placed earlier in the same pass already counts as available.
                for (String sourceField : sourceFields) {
                    if (!sortMap.containsKey(sourceField)) {
                        hasSource=false;
                        break;
                    }
                }
                if(hasSource){
                    sortMap.put(syncTransfer.getFieldName(),syncTransfer);
                }else{
                    temp.add(syncTransfer);
                }
            }
        }
        //本轮没有排入任何字段：依赖字段不在映射中或相互依赖
        if (temp.size() == dataTransfers.size()) {
            throw new KDBizException("sync field mappings depend on missing or each other's fields: " + temp);
        }
        LoopSort(temp);

    }

    /**
     * 获取排序后的结果
     * @return 排序后的结果
     */
    public List<DataSyncTransfer> getsort(){
        return new ArrayList<>(sortMap.values());
    }


}
