const definition = {zigbeeModel: ["unknown"], model: "unknown", vendor: "unknown", description: "Generic on/off", fromZigbee: [], toZigbee: [], exposes: []};
module.exports = definition;
